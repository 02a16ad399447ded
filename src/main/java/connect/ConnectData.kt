package connect

/**
 * What a direct connector (ConnectorFactory.createConnector) would join a call with. Calls are
 * joined through the patient join connector, so nothing makes one here.
 */
class ConnectData
