/*
 * Base XML response parser that records only the text of the status element and returns null from
 * getResult unless overridden. reset clears the status so one instance can parse another response.
 */
package jp.welmerex.sdk;

class SpRestParser extends SpXmlParser {

	/**
	 * ルート要素名
	 */
	protected static final String RESPONSE = "response";

	/**
	 * APIの結果を表すステータスコード
	 */
	protected static final String STATUS = "status";

	protected String mStatus;

	public Object getResult() {
		return null;
	}

	public String getStatus() {
		return mStatus;
	}

	@Override
	protected boolean onEndTag(String name) throws SpDataError {
		return false;
	}

	@Override
	protected boolean onStartTag(String name) {
		return false;
	}

	@Override
	protected boolean onText(String endName, String text) {
		if (STATUS.equals(endName)) {
			mStatus = text;
			return true;
		}
		return false;
	}

	public SpRestParser reset() {
		mStatus = null;
		return this;
	}

}
