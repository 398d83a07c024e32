package com.talteria.android;

/**
 * Locking base of the screens that host fragments; AppCompatActivity already gives them the
 * support fragment manager.
 */
public class LockingFragmentActivity extends LockingActivity {
}
