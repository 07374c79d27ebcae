/*
 * An enum singleton that sends mail through Hutool using an account read once from
 * application.properties, addressing each message to Constants.MAIL_LIST.
 */
package uml.tech.bigdata.util;

import cn.hutool.extra.mail.MailAccount;
import cn.hutool.extra.mail.MailUtil;
import cn.hutool.setting.dialect.Props;

import uml.tech.bigdata.constant.Constants;

public enum  MailTool {
    INSTANCE;
    private MailAccount account;
    private String env;

    MailTool() {
        Props props = new Props("application.properties");
        account = new MailAccount();
        account.setHost(props.getStr("mail.host"));
        account.setPort(props.getInt("mail.port"));
        account.setAuth(props.getBool("mail.auth"));
        account.setSslEnable(props.getBool("mail.ssl"));
        account.setPass(props.getStr("mail.password"));
        account.setFrom(props.getStr("mail.from"));
        // The sender address doubles as the login user name.
        account.setUser(props.getStr("mail.from"));
        // For example, mail.env=prod turns the subject "Alert" into "prod----Alert".
        this.env=props.getStr("mail.env")+"----";
    }

    public void sendMail(String title, String content,boolean isHtml){
        MailUtil.send(account, Constants.MAIL_LIST,env+title,content,isHtml);
    }
}
