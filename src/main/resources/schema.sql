CREATE TABLE IF NOT EXISTS tb_command_log (
    id              BIGINT PRIMARY KEY,
    did             VARCHAR(64) NOT NULL,
    topic           VARCHAR(128),
    send_command    TEXT,
    send_number     INT NOT NULL DEFAULT 0,
    max_send_number INT NOT NULL DEFAULT 3,
    status          INT,
    reply_name      VARCHAR(32),
    feedback        TEXT,
    feedback_time   VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS tb_lock_log LIKE tb_command_log;
CREATE TABLE IF NOT EXISTS tb_upgrade_log LIKE tb_command_log;
CREATE TABLE IF NOT EXISTS tb_resend_log (
    id           BIGINT AUTO_INCREMENT PRIMARY KEY,
    command_id   BIGINT,
    did          VARCHAR(64),
    topic        VARCHAR(128),
    send_command TEXT,
    send_number  INT,
    create_time  DATETIME DEFAULT CURRENT_TIMESTAMP
);
