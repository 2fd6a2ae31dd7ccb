package com.mellavel.trpc;

/**
 * Wrapper class for Manifest constants.
 */
public final class Manifest {

    /**
     * Permissions constants to be used in AndroidManifest.xml.
     */
    public static final class permission {

        /**
         * Each name sits under the app package. It must match the permission declarations in
         * AndroidManifest.xml.
         */
        public static final String C2D_MESSAGE = "com.mellavel.trpc.permission.C2D_MESSAGE";

        public static final String MIPUSH_RECEIVE = "com.mellavel.trpc.permission.MIPUSH_RECEIVE";

        public static final String RECEIVE_ADM_MESSAGE = "com.mellavel.trpc.permission.RECEIVE_ADM_MESSAGE";

        public static final String JPUSH_MESSAGE = "com.mellavel.trpc.permission.JPUSH_MESSAGE";
    }
}
