// A stand-in for the video service's media quality monitor, which a video room reports its
// audio and video quality to. No video service is available, so nothing is reported to it.
package monitoring

interface MediaMonitor
