package uml.tech.bigdata.util;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import uml.tech.bigdata.constant.Constants;

public class MailToolTest {

    @Test
    public void mailsEveryAddressWithEnvironmentSubject() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(2525, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            MailTool.INSTANCE.sendMail("告警", "内容", false);
            MimeMessage[] received = smtp.getReceivedMessages();
            assertEquals(Constants.MAIL_LIST.size(), received.length);
            assertEquals("dev----告警", received[0].getSubject());
            assertEquals(String.join(", ", Constants.MAIL_LIST), received[0].getHeader("To", ", "));
        } finally {
            // Stopping in finally frees port 2525 even when an assertion fails.
            smtp.stop();
        }
    }
}
