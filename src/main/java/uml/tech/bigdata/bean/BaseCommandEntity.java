/*
 * Holds one command row loaded for a resend: the device, the command text, how many times it was
 * sent and the most sends allowed; only the send count has a setter.
 */
package uml.tech.bigdata.bean;

/**
 * A command row as loaded for a resend.
 */
public class BaseCommandEntity {
    private Long id;
    private String did;
    private String sendCommand;
    private Integer sendNumber;
    private Integer maxSendNumber;

    public String getDid() {
        return did;
    }

    public String getSendCommand() {
        return sendCommand;
    }

    public Integer getSendNumber() {
        return sendNumber;
    }

    public void setSendNumber(Integer sendNumber) {
        this.sendNumber = sendNumber;
    }

    public Integer getMaxSendNumber() {
        return maxSendNumber;
    }
}
