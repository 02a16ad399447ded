package connect

import session.CallProperties

/**
 * What a direct connector joins a call with: the call's properties (session payload, connection
 * info and call options) as the server gave them.
 */
class ConnectData(val callProperties: CallProperties)
