/*
 * MyBatis mapper for reply handling: the select...ById counts decide which log table a reply id
 * belongs to, updateFeedBack batch-writes reply results into that table, and the command,
 * send-number and resend-log methods support a bounded resend.
 */
package uml.tech.bigdata.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.bean.BaseCommandEntity;
import uml.tech.bigdata.bean.LogBean;

@Component
public interface NrvpMapper {
    void updateFeedBack(@Param("list") List<LogBean> logBeans, @Param("tname") String tname);

    public int selectLockById(@Param("id") String id);

    public int selectUpdateById(@Param("id") String id);

    BaseCommandEntity selectCommand(@Param("id") Long id, @Param("tname") String tname);

    void updateSendNumber(@Param("id") Long id, @Param("tname") String tname, @Param("number") Integer number);

    void saveResendLog(BaseCommandEntity command);

    int selectCommandById(@Param("id") String id);

}
