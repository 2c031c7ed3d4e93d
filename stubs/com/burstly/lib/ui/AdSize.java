// Stand-in for the Burstly ad SDK's AdSize, which no registry serves: an empty type, so that the
// listener's size callback compiles.
package com.burstly.lib.ui;

public final class AdSize {
}
