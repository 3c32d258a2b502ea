CREATE TABLE IF NOT EXISTS entitlement (
  url VARCHAR(255) NOT NULL,
  privilege_name VARCHAR(64) NOT NULL,
  access VARCHAR(6) NOT NULL,
  PRIMARY KEY (url, privilege_name)
);
-- sample rows, only into a new (empty) table so that changed rows survive a reconnect
INSERT INTO entitlement SELECT * FROM (VALUES
  ('/reports', 'ANALYST', 'READ'),
  ('/admin', 'ADMIN', 'UPDATE'),
  ('/entitlement/reset', 'ADMIN', 'UPDATE')
) WHERE NOT EXISTS (SELECT 1 FROM entitlement);
