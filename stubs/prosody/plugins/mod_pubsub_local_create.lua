-- Stands in for a pubsub service open to its users: lets local users of the parent host (xmpp.example) create nodes on this pubsub component (stock mod_pubsub lets only admins).
local jid_host = require "util.jid".host;

local parent_host = module.host:gsub("^[^.]+%.", "");
local service = module:depends("pubsub").get_service();
local stock_get_affiliation = service.config.get_affiliation;

service.config.get_affiliation = function (jid, node, action)
	if action == "create" and jid_host(jid) == parent_host then
		return "owner";
	end
	return stock_get_affiliation(jid, node, action);
end
