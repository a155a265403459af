/*
 * Declares five named cases with no fields or behavior of their own.
 */
package com.norrelix.plugin.videoplayer

enum class DuplicateBlockType {
    None,
    Block,
    BeforeCancel,
    Delete,
    Unique,
}
