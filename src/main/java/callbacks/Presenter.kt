/*
 * Joins ContentView and BasePresenter into one interface without adding members.
 */
package callbacks

import base.BasePresenter

interface Presenter : ContentView, BasePresenter
