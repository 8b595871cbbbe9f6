/*
 * Declares an abstract Android Service with no members of its own, for subclasses to build on.
 */
package com.galrovex.nrg.license;

import android.app.Service;

public abstract class CheckLicenseService extends Service {
}
