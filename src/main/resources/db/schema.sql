-- Schema of the archive back end (MariaDB). scripts/services.sh sets @corp_id before loading it.

CREATE TABLE IF NOT EXISTS archive_messages (
    id             BIGINT AUTO_INCREMENT PRIMARY KEY,
    msgid          VARCHAR(128) NOT NULL,
    seq            BIGINT,
    corp_id        VARCHAR(64)  NOT NULL,
    action         VARCHAR(32),
    from_user      VARCHAR(128),
    from_role      VARCHAR(16),
    to_user        VARCHAR(512),
    tolist         TEXT,
    roomid         VARCHAR(128),
    msgtype        VARCHAR(32),
    msgtime        BIGINT,
    content        TEXT,
    media_data     TEXT,
    session_id     VARCHAR(255),
    decrypt_status TINYINT,
    decrypt_error  VARCHAR(1024),
    created_at     DATETIME DEFAULT CURRENT_TIMESTAMP,
    updated_at     DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_corp_msgid (corp_id, msgid),
    KEY idx_session (session_id),
    KEY idx_from_user (from_user),
    KEY idx_to_user (to_user)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS staffs (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    staff_id   VARCHAR(128) NOT NULL,
    corp_id    VARCHAR(64)  NOT NULL,
    name       VARCHAR(128),
    avatar     VARCHAR(512),
    department VARCHAR(255),
    role       VARCHAR(32),
    status     VARCHAR(32),
    created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
    updated_at DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_corp_staff (corp_id, staff_id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS customers (
    id              BIGINT AUTO_INCREMENT PRIMARY KEY,
    customer_id     VARCHAR(128) NOT NULL,
    corp_id         VARCHAR(64)  NOT NULL,
    name            VARCHAR(128),
    avatar          VARCHAR(512),
    type            VARCHAR(32),
    gender          VARCHAR(16),
    status          VARCHAR(32),
    unionid         VARCHAR(128),
    first_msg_time  BIGINT,
    last_msg_time   BIGINT,
    msg_count       INT DEFAULT 0,
    today_msg_count INT DEFAULT 0,
    staff_ids       TEXT,
    add_time        DATETIME,
    created_at      DATETIME DEFAULT CURRENT_TIMESTAMP,
    updated_at      DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_corp_customer (corp_id, customer_id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS archive_risk_configs (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    corp_id    VARCHAR(64) NOT NULL,
    event_type VARCHAR(32) NOT NULL,
    event_name VARCHAR(64),
    enabled    TINYINT DEFAULT 1,
    threshold  INT,
    created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
    updated_at DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_corp_event (corp_id, event_type)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS archive_risk_events (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    corp_id     VARCHAR(64),
    event_type  VARCHAR(32),
    event_name  VARCHAR(64),
    status      TINYINT DEFAULT 0,
    user_id     VARCHAR(128),
    user_name   VARCHAR(128),
    user_role   VARCHAR(16),
    related_user VARCHAR(128),
    description VARCHAR(512),
    msg_id      BIGINT,
    session_id  VARCHAR(255),
    occurred_at DATETIME,
    handler     VARCHAR(64),
    handle_note VARCHAR(512),
    handled_at  DATETIME,
    created_at  DATETIME DEFAULT CURRENT_TIMESTAMP,
    updated_at  DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_type_status (event_type, status),
    KEY idx_user (user_id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS archive_sensitive_words (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    corp_id     VARCHAR(64),
    word        VARCHAR(128) NOT NULL,
    category    VARCHAR(64),
    target_type VARCHAR(16),
    chat_type   VARCHAR(16),
    status      TINYINT DEFAULT 1,
    match_count INT DEFAULT 0,
    created_at  DATETIME DEFAULT CURRENT_TIMESTAMP,
    updated_at  DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS archive_sensitive_word_hits (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    corp_id     VARCHAR(64),
    word_id     BIGINT,
    word        VARCHAR(128),
    msg_id      BIGINT,
    msg_content TEXT,
    sender_id   VARCHAR(128),
    sender_role VARCHAR(16),
    receiver_id VARCHAR(512),
    session_id  VARCHAR(255),
    hit_count   INT,
    created_at  DATETIME DEFAULT CURRENT_TIMESTAMP,
    updated_at  DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_msg_word (msg_id, word_id)
) DEFAULT CHARSET = utf8mb4;

-- The six rules RiskEventDetector knows, enabled, for the configured corp.
INSERT IGNORE INTO archive_risk_configs (corp_id, event_type, event_name, enabled, threshold) VALUES
    (@corp_id, 'RED_PACKET', '红包/转账', 1, NULL),
    (@corp_id, 'RECALL_MSG', '撤回消息', 1, NULL),
    (@corp_id, 'NIGHT_CHAT', '深夜聊天', 1, NULL),
    (@corp_id, 'TIMEOUT_NO_REPLY', '员工超时未回复', 1, 30),
    (@corp_id, 'CUSTOMER_TIMEOUT', '客户超时未回复', 1, 120),
    (@corp_id, 'SENSITIVE_WORD', '敏感词', 1, NULL);
