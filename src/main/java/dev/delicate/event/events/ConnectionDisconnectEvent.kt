package dev.delicate.event.events

/** 客户端断开连接。 */
class ConnectionDisconnectEvent
