package app.source

/**
 * What a connector makes available once it has joined a call: the media source (the call's
 * presenter) that ConnectorSourceListener receives.
 */
interface ConnectorSource
