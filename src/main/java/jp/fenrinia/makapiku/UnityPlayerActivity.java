/*
 * Extends UnityPlayerNativeActivity with an empty body, so all its behavior is inherited.
 */
package jp.fenrinia.makapiku;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
