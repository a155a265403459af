/*
 * Declares OperationQueueActor, a sealed class with no members of its own.
 */
package com.norrelix.plugin.fileservice

sealed class OperationQueueActor
