/*
 * Subclass of CvActivity with no behaviour of its own.
 */
package com.weltaria.common.ct;

public class CvtActivity extends CvActivity {
}
