/*
 * Callback contract with one method, changeFragment, taking an int id.
 */
package com.dranovel.myantdiary;

public interface OnFragmentInteractionListener {
    void changeFragment(int id);
}
