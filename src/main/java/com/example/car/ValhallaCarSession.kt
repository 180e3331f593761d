/*
 * One connection from the car host: its first screen is the home grid, CarMainScreen.
 */
package com.example.car

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session

class ValhallaCarSession : Session() {

    override fun onCreateScreen(intent: Intent): Screen {
        return CarMainScreen(carContext)
    }
}
