/*
 * Plain holder for a chat reply's two string fields, which can only be read through getters; no
 * setters exist.
 */
package robot.kidsblock.fdx.entity;

/**
 * The chat service's answer: result "0" with the reply in content.
 */
public class QingYunKeAiChatResponseData {
    private String result;
    private String content;

    public String getResult() {
        return result;
    }

    public String getContent() {
        return content;
    }
}
