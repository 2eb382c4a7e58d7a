package com.sun.spotx.yggdrasil.routing;

/**
* A handle for a set of node events bound for one peer.
*/
class EventChannel  {
    
    
}
