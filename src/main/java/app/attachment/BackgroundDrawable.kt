package app.attachment

/** The background a field presents (see fieldlayout.BackgroundStyle). */
interface BackgroundDrawable
