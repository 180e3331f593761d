/*
 * Publishes the custom station list to the runtime bus on success; any other state publishes
 * nothing.
 */
package com.example.ui

import com.example.car.ValhallaRuntimeBus
import com.example.data.RadioStation

class CustomStationsPublisher {
    suspend operator fun invoke(state: DataUiState<List<RadioStation>>) {
        if (state is DataUiState.Success) {
            ValhallaRuntimeBus.publishCustomStations(state.data)
        }
    }
}
