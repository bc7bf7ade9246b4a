-- The local XMPP server the app is tested and run against (Prosody from Debian's packages).
-- Started by prosody/start.sh, with its data and pid under target/prosody in the work tree.
local root = os.getenv("IM_PROSODY_ROOT")
data_path = root .. "/data"
pidfile = root .. "/prosody.pid"
run_as_root = true
prosody_user = "root"
certificates = root .. "/data"
plugin_paths = { "/usr/lib/prosody/modules/mod_privacy_lists", root .. "/../../stubs/prosody-google-token", root .. "/../../stubs/prosody-gc10-rooms" }
-- SASL X-GOOGLE-TOKEN for the Google account login: tokens issued by stubs/google-signin/clientauth.py
google_token_file = root .. "/data/google-tokens"
log = { info = root .. "/prosody.log"; error = root .. "/prosody.err" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
component_ports = { 5347 }
component_interface = "127.0.0.1"
http_ports = { }
https_ports = { }
admins = { }
modules_enabled = {
  "legacyauth"; "roster"; "saslauth"; "disco"; "vcard"; "version"; "ping";
  "register"; "privacy_lists"; "presence"; "message"; "iq"; "dialback"; "google_token";
}
modules_disabled = { "s2s"; "tls"; "offline" }
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
VirtualHost "localhost"
Component "conference.localhost" "muc"
  modules_enabled = { "muc_gc10" }
  muc_room_locking = false
Component "proxy.localhost" "proxy65"
  proxy65_address = "127.0.0.1"
Component "gateway.localhost"
  component_secret = "gatewaysecret"
