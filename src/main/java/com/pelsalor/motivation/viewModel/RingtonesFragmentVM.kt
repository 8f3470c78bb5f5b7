/*
 * Empty ViewModel for the ringtones fragment, holding no state or behaviour.
 */
package com.pelsalor.motivation.viewModel

import androidx.lifecycle.ViewModel

class RingtonesFragmentVM : ViewModel(){

}
