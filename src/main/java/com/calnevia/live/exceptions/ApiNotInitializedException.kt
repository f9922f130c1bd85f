package com.calnevia.live.exceptions

/**
 * Carries no apiErrorCode and no cause.
 */
class ApiNotInitializedException : PureLiveException("API connection is not set. Call PureLiveLivenessSDK.setApiConnection first")
