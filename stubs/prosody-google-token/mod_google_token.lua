-- A stand-in for Google Talk's server side of SASL X-GOOGLE-TOKEN, written for this project's tests:
-- a Prosody module (loaded by prosody/prosody.cfg.lua) that accepts the token the sign-in stand-in
-- stubs/google-signin/clientauth.py issued for that user. The stand-in appends "user@host token" lines
-- to the file named by the option google_token_file; the auth text is base64("\0user\0token"), where
-- user is the node or user@host of this host. Other mechanisms and legacy auth are left as they are.
local sasl = require "util.sasl";
local nodeprep = require "util.encodings".stringprep.nodeprep;

local token_file = module:get_option_string("google_token_file");
local xmlns_sasl = "urn:ietf:params:xml:ns:xmpp-sasl";

local function issued(jid, token)
	local f = token_file and io.open(token_file);
	if not f then return false; end
	for line in f:lines() do
		if line == jid .. " " .. token then f:close(); return true; end
	end
	f:close();
	return false;
end

sasl.registerMechanism("X-GOOGLE-TOKEN", { "google_token" }, function(self, message)
	local user, token = (message or ""):match("^%z([^%z]+)%z([^%z]+)$");
	if not user then return "failure", "malformed-request"; end
	local node, host = user:match("^([^@]+)@?(.*)$");
	node = node and nodeprep(node);
	if not node or (host ~= "" and host ~= self.realm) or not issued(node .. "@" .. self.realm, token) then
		return "failure", "not-authorized";
	end
	self.username = node;
	return "success";
end);

-- Runs before mod_saslauth's handler: a client asking for X-GOOGLE-TOKEN gets a SASL handler that has it.
module:hook("stanza/" .. xmlns_sasl .. ":auth", function(event)
	if event.origin.type == "c2s_unauthed" and event.stanza.attr.mechanism == "X-GOOGLE-TOKEN" then
		event.origin.sasl_handler = sasl.new(module.host, { google_token = true });
	end
end, 1);

-- Offers it among the stream's SASL mechanisms, after mod_saslauth added them.
module:hook("stream-features", function(event)
	local mechanisms = event.features:get_child("mechanisms", xmlns_sasl);
	if mechanisms then mechanisms:tag("mechanism"):text("X-GOOGLE-TOKEN"):up(); end
end, -1);
