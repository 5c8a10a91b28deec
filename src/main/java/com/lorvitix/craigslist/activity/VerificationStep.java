/*
 * Names the two verification steps: downloading the image and getting the code.
 */
package com.lorvitix.craigslist.activity;

enum VerificationStep {
    DOWNLOAD_VERIFICATION_IMAGE,
    GET_VERIFICATION_CODE;
}
