-- Config of Debian's prosody 0.12 as the app's XMPP server on this machine; stubs/start.sh writes it to target/stubs/prosody.cfg.lua with @DIR@ = the repo root.
run_as_root = true
pidfile = "@DIR@/target/stubs/prosody/prosody.pid"
data_path = "@DIR@/target/stubs/prosody/data"
log = { info = "@DIR@/target/stubs/prosody/prosody.log" }
plugin_paths = { "@DIR@/stubs/prosody/plugins" }
certificates = "@DIR@/target/stubs"

admins = { }
modules_enabled = { "roster", "saslauth", "tls", "disco", "register", "lastactivity", "ping", "posix" }
modules_disabled = { "s2s", "s2s_auth_certs" }

c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }

allow_registration = true
c2s_require_encryption = true
authentication = "internal_hashed"
storage = "internal"

VirtualHost "xmpp.example"
	ssl = {
		key = "@DIR@/target/stubs/key.pem";
		certificate = "@DIR@/target/stubs/cert.pem";
	}

Component "pubsub.xmpp.example" "pubsub"
	modules_enabled = { "pubsub_local_create" }

Component "conference.xmpp.example" "muc"
