package app.event

/**
 * What a connector hands its owner and its listeners when it is ready and when it has finished: the
 * session it set up.
 */
interface ConnectorEvent
