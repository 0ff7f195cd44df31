/*
 * Sends one blocking HTTP GET or POST and returns the response body as a single string. execute
 * form-encodes the Bundle into a query string for GET or a request body for POST. It records its
 * progress in mStatus, and cleanUp reads that status to close just the reader, writer and
 * connection opened so far. The finally block runs cleanUp after every call, and cancel calls the
 * same cleanUp. Failures reach the caller as SpNetworkError with a code naming the kind of
 * failure.
 */
package jp.welmerex.sdk;

import android.os.Build;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

class SpHttpClient
{
	private HttpURLConnection mConn;
	private BufferedReader mReader;
	private BufferedWriter mWriter;
	/**
	 * Shared by both append overloads; each call resets the length to 0, so one call's result must
	 * be taken before the next call starts.
	 */
	private final StringBuilder mAppender = new StringBuilder();

	/**
	 * Progress of the current request: IDLE, CONNECTING, OUTPUTTING (POST only), RETRIEVING, then
	 * DISCONNECTING in the finally block.
	 */
	private int mStatus = IDLE;

	private static final int IDLE = 0;
	private static final int CONNECTING = 1;
	private static final int OUTPUTTING = 2;
	private static final int RETRIEVING = 3;
	private static final int DISCONNECTING = 4;

	private static final Config sConfig = new Config();

	public SpHttpClient()
	{
	}

	private String append(Bundle items)
	{
		mAppender.setLength(0);

		// Keys whose getString value is null are skipped, and "&" goes only between written pairs,
		// so {a:"1", b:null, c:"x y"} yields "a=1&c=x+y".
		boolean firstTime = true;
		for (String key : items.keySet())
		{
			String value = items.getString(key);
			if (value == null) continue;

			if (firstTime)
			{
				firstTime = false;
			}
			else
			{
				mAppender.append("&");
			}

			mAppender.append(encode(key));
			mAppender.append("=");
			mAppender.append(encode(value));
		}

		return mAppender.toString();
	}

	private String append(String ... values)
	{
		mAppender.setLength(0);
		for (String value : values)
		{
			mAppender.append(value);
		}

		return mAppender.toString();
	}

	private static void checkMethod(SpHttpMethod method)
	{
		if (method == null) throw new IllegalArgumentException("HTTP method must be specified");
	}

	private static void checkUrl(String url)
	{
		if (SpUtils.isEmptyString(url)) throw new IllegalArgumentException("URL must be specified");
	}

	private void cleanUp()
	{
		// Cases fall through from the latest stage down: RETRIEVING closes the reader, then the
		// writer, then disconnects, while CONNECTING only disconnects; the status then returns to
		// IDLE.
		switch (mStatus)
		{
		case RETRIEVING:
		case DISCONNECTING:
			if (mReader != null)
			{
				try
				{
					mReader.close();
				}
				catch (IOException e)
				{
				}
				mReader = null;
			}
			//fall through
		case OUTPUTTING:
			if (mWriter != null)
			{
				try
				{
					mWriter.close();
				}
				catch (IOException e)
				{
				}
				mWriter = null;
			}
			//fall through
		case CONNECTING:
			if (mConn != null)
			{
				mConn.disconnect();
			}

			mConn = null;
			break;

		case IDLE:
			//fall through
		default:
		}

		mStatus = IDLE;
	}

	private static void disableConnectionReuseIfNecessary()
	{
		// Applies only on API level ECLAIR_MR1 or lower, and sets a process-wide system property,
		// so it affects every later connection and not just this one.
		if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.ECLAIR_MR1)
		{
			System.setProperty("http.keepAlive", "false");
		}
	}

	private static synchronized String encode(String value)
	{
		// If the charset is rejected, the value is encoded as the empty string.
		String encoded = "";
		try
		{
			encoded = URLEncoder.encode(value, sConfig.encode);
		}
		catch (UnsupportedEncodingException e)
		{
		}

		return encoded;
	}

	public void cancel()
	{
		cleanUp();
	}

	public String execute(SpHttpMethod method, String url, Bundle params) throws SpNetworkError
	{
		checkMethod(method);
		checkUrl(url);

		try
		{
			String encoded = "";
			// Null or empty params leave encoded as "", so a GET keeps its URL unchanged and a
			// POST sends an empty body.
			if (params != null && params.size() > 0)
			{
				encoded = append(params);
			}

			// GETの場合、ここで URL を決定
			if (!method.doOutput() && !SpUtils.isEmptyString(encoded))
			{
				url = append(url, "?", encoded);
			}

			mStatus = CONNECTING;
			mConn = (HttpURLConnection) new URL(url).openConnection();
			mConn.setRequestMethod(method.getMethod());
			mConn.setDoInput(true);
			mConn.setConnectTimeout(sConfig.connectTimeout);
			mConn.setReadTimeout(sConfig.readTimeout);

			// POSTの場合の設定
			if (method.doOutput())
			{
				mConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				mConn.setDoOutput(true);
				mConn.setUseCaches(sConfig.useCacheIsEnabled);
				mConn.setDefaultUseCaches(sConfig.defaultUseCacheIsEnabled);

				// このお陰で出力ストリームをキャッシュに持たなくなるので
				// 大きいデータの送信でもメモリ不足にならずに済む
				mConn.setChunkedStreamingMode(0);
			}

			disableConnectionReuseIfNecessary();

			// データを出力する場合
			if (method.doOutput())
			{
				// Set before the output stream is opened, so a failed write still has its writer
				// closed by cleanUp.
				mStatus = OUTPUTTING;
				OutputStreamWriter writer = new OutputStreamWriter(mConn.getOutputStream(), sConfig.encode);
				mWriter = new BufferedWriter(writer);
				mWriter.write(encoded);
				mWriter.flush();
			}

			mStatus = RETRIEVING;

			// Any status other than 200, including other 2xx codes, fails here before the body is
			// read.
			final int responseCode = mConn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				final String message = "Response is not HTTP_OK: " + responseCode;
				throw new SpNetworkError(message, SpNetworkError.RESPONSE);
			}

			InputStreamReader reader = new InputStreamReader(mConn.getInputStream(), sConfig.encode);
			mReader = new BufferedReader(reader);

			String line;
			StringBuilder buf = new StringBuilder();
			// readLine drops line terminators, so a body of "a\nb" is returned as "ab".
			while ((line = mReader.readLine()) != null)
			{
				buf.append(line);
			}

			return buf.toString();
		}
		catch (SpNetworkError e)
		{
			// Rethrown unchanged so the RESPONSE code is not rewrapped by the catches below;
			// MalformedURLException is caught before IOException because it is a subclass of it.
			throw e;
		}
		catch (MalformedURLException e)
		{
			throw new SpNetworkError(e.getMessage(), e, SpNetworkError.MALFORMED_URL);
		}
		catch (IOException e)
		{
			throw new SpNetworkError(e.getMessage(), e, SpNetworkError.IO);
		}
		catch (Exception e)
		{
			throw new SpNetworkError(e.getMessage(), e, SpError.UNKNOWN);
		}
		finally
		{
			// DISCONNECTING sends cleanUp down the full fall-through path, closing whatever exists
			// on both success and failure.
			mStatus = DISCONNECTING;
			cleanUp();
		}
	}

	/**
	 * Fixed settings for every instance; the timeouts are in milliseconds, 20 seconds each.
	 */
	private static class Config
	{
		public final boolean useCacheIsEnabled = false;
		public final boolean defaultUseCacheIsEnabled = false;
		public final int connectTimeout = 20000;
		public final int readTimeout = 20000;
		public final String encode = "UTF-8";
		public final int bufSize = 8 * 1024;
	}
}
