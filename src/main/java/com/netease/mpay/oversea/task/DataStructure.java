/*
 * Wraps task outcomes in StInfo. success and fail each fill the fields for their case and return
 * the same object, so a task can build and return its result in one statement.
 */
package com.netease.mpay.oversea.task;

import com.netease.mpay.oversea.task.modules.ApiError;

public class DataStructure {

    /**
     * The outcome of a task: its value when it succeeded, else the failure code and error.
     */
    public static class StInfo<T> {
        /**
         * Fields of the other case keep their defaults: on a fresh object, a success leaves code
         * at 0 and error null.
         */
        public boolean isSuccess;
        public T data;
        public int code;
        public ApiError error;

        public StInfo<T> success(T data) {
            this.isSuccess = true;
            this.data = data;
            return this;
        }

        public StInfo<T> fail(int code, ApiError error) {
            this.isSuccess = false;
            this.code = code;
            this.error = error;
            return this;
        }
    }
}
