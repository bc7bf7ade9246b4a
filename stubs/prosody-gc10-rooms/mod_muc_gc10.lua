-- A stand-in for the groupchat 1.0 room creation that the servers of the app's time accepted, written
-- for this project: a Prosody module for the MUC component (loaded by prosody/prosody.cfg.lua). Prosody
-- creates a room only for a join that carries the MUC element; the app creates a temporary room with a
-- plain presence to room/nick. For a room that does not exist yet, this adds the element to such a
-- presence before mod_muc sees it. Presences to existing rooms are left as they are.
local jid_bare = require "util.jid".bare;
local muc = module:depends("muc");

module:hook("presence/full", function(event)
	local stanza = event.stanza;
	if stanza.attr.type == nil and not stanza:get_child("x", "http://jabber.org/protocol/muc")
	and muc.get_room_from_jid(jid_bare(stanza.attr.to)) == nil then
		stanza:tag("x", { xmlns = "http://jabber.org/protocol/muc" }):up();
	end
end, 1);
