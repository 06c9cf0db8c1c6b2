/*
 * The Application class: it builds the one PosRepository that the view model reads from it.
 */
package com.caldalin.networks.pos

import android.app.Application
import com.caldalin.networks.pos.data.PosRepository

/** The application: holds the one repository the view model uses. */
class PosApp : Application() {
    val repository by lazy { PosRepository(this) }
}
