// Stand-in for the reader vendor's device SDK class, which no registry serves. LauncherActivity
// only declares a field of this type and calls none of its members, so it has none.
package com.rscja.deviceapi

class RFIDWithUHFUrxNetwork
