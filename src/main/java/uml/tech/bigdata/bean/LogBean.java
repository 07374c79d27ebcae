package uml.tech.bigdata.bean;

/**
 * Feedback of one reply, written into the row of its command id.
 */
public class LogBean {
    private String id;
    private int status;
    private String content;
    private String replyName;
    /**
     * Reply time as text. putLast keeps the bean with the latest TIME, and a null TIME does not
     * replace one.
     */
    private String TIME;

    public LogBean(String id, int status, String content, String replyName, String TIME) {
        this.id = id;
        this.status = status;
        this.content = content;
        this.replyName = replyName;
        this.TIME = TIME;
    }

    public int getStatus() {
        return status;
    }

    public String getTIME() {
        return TIME;
    }
}
