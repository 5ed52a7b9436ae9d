# Stands in for the app's backend server, which can't be had: the action registry shared by the action modules.
OK = 0
ERR_ACTION = -1        # unknown action or unreadable body
ERR_REGISTERED = -2    # mobile already registered (CheckMobile / Register)
ERR_CODE = -3          # verification code wrong or mobile not verified
ERR_ACCOUNT = -4       # wrong account/password, unknown mobile or user
ERR_LOGIN = -5         # no user logged in from this client


# Action (request class simple name) -> handler(req, client) returning (code, reply object or None, message).
# Handlers run with store.lock held; req is the request's Gson JSON as a dict; client is the caller's session
# key (the sid cookie the server hands out), so store.sessions[client] is the uid logged in there.
# WU message service actions are named "wu:User/X"; their handler(req) returns the reply object itself.
# Every actions_*.py module beside server.py is loaded at start and registers its actions with @action.
ACTIONS = {}


def action(name):
	def register(f):
		ACTIONS[name] = f
		return f
	return register
