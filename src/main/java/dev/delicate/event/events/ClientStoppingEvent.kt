package dev.delicate.event.events

/** 客户端即将停止。 */
class ClientStoppingEvent
