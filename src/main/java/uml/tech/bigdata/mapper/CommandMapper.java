/*
 * MyBatis mapper for pushing pending commands: StreamingApp selects a device's unsent commands
 * from a named table, then after a successful send bumps the sent number and logs the resend.
 */
package uml.tech.bigdata.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.bean.CommandInfo;

@Component
public interface CommandMapper {

    List<CommandInfo> selectUnSentMessages(@Param("tableName") String tableName, String did);

    int updateSentNumber(String tableName, Long id);

    int insertIntoResendLog(@Param("commandInfo") CommandInfo commandInfo);

    CommandInfo selectLatestEnvCodeCommand(String did);
}
