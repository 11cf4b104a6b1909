// Stand-in for the PWA's parameters on its host (a server that can't be had here); not part of the app.
// The launcher reads appVersion from this file to tell when the PWA has changed.
var param = {
    appVersion: '2.4.0'
};
