package uml.tech.bigdata.bean;

/**
 * A not yet sent command of one of the log tables; sentCommand is read from send_command.
 */
public class CommandInfo {
    private Long id;
    private String did;
    private String topic;
    private String sentCommand;

    public Long getId() {
        return id;
    }

    public String getDid() {
        return did;
    }

    public String getTopic() {
        return topic;
    }

    public String getSentCommand() {
        return sentCommand;
    }
}
