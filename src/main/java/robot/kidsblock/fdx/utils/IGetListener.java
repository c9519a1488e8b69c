/*
 * Callback pair for HttpConnector.httpGet: the body text on success, or the exception on failure.
 */
package robot.kidsblock.fdx.utils;

public interface IGetListener {
    void httpReqResult(String result);

    void doError(Exception ex);
}
