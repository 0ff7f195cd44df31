/*
 * Client for the WISH request, reading its response with the base SpRestParser.
 */
package jp.welmerex.sdk;

class SpWishSender extends SpRestAbstractClient {

    @Override
    protected SpRestRequest getRequest() {
        return SpRestRequest.WISH;
    }

    @Override
    protected SpRestParser newParser() {
        return new SpRestParser();
    }
}
