/*
 * Lists the HTTP methods SpHttpClient supports: getMethod gives the verb for setRequestMethod, and
 * doOutput tells the client to send parameters in the body (POST) or the query string (GET).
 */
package jp.welmerex.sdk;

/**
 * HTTPメソッドを示す列挙型。
 */
enum SpHttpMethod
{
	/**
	 * GETメソッド。
	 */
	GET("GET"),

	/**
	 * POSTメソッド。
	 */
	POST("POST");

	private String method;

	private SpHttpMethod(String method)
	{
		this.method = method;
	}

	/**
	 * このHTTPメソッドにより出力ストリームが必要かどうかを返す。
	 *
	 * @return このHTTPメソッドにより出力ストリームが必要なら true、さもなければ false
	 */
	public boolean doOutput()
	{
		switch (this)
		{
		case GET:
			return false;
		case POST:
			return true;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * このHTTPメソッドの文字列表現を返す。
	 *
	 * @return このHTTPメソッドの文字列表現
	 */
	public String getMethod()
	{
		return method;
	}
}
