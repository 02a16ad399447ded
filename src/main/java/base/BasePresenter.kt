package base

import app.source.ConnectorSource

/**
 * The base contract of a presenter: the media adapter of a call that a connector creates and hands
 * on to its session (see callbacks.Presenter, which adds the content-view operations).
 */
interface BasePresenter : ConnectorSource
