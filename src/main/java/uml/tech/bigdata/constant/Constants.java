/*
 * String constants shared by the streaming job: the three log-table names that route feedback
 * writes and pending-command lookups, plus topic names, a parse key and a mail list.
 */
package uml.tech.bigdata.constant;

import java.util.Arrays;
import java.util.List;

public class Constants {

    /**
     * StreamingApp keeps a general-topic record only if its text contains this value.
     */
    public static final String TERMIN = "TERMIN";

    public static final String TB_COMMAND_LOG = "tb_command_log";

    public static final String TB_LOCK_LOG = "tb_lock_log";

    public static final String TB_UPGRADE_LOG = "tb_upgrade_log";

    public static final String SEND_TOPIC = "DS_REQUEST_NJ_GB4";

    public static final String N5129FF = "5129:FF";

    public static final  String N5129 = "5129";

    public static final List<String> MAIL_LIST = Arrays.asList("alice@company.example", "bob@company.example",
            "carol@company.example");


}
