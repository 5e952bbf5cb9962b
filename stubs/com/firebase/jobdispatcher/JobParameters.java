/*
 * Stand-in for com.firebase.jobdispatcher.JobParameters (firebase-jobdispatcher, not served on
 * Maven Central): the job handed to JobService. MyJobService reads none of its members.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {
}
