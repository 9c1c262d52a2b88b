package jp.fendano

/**
 * Top-level vars hold one shared copy for the whole process.
 */
var isAuction = false

var liveDuration = 3

var userVoiceOnly = false
var castVoiceOnly = false

var point = 1000
