package com.jetbrains.toolbox.datamodel

/** Указывает что класс сериализуем, т. е. определяет стратегию сериализации по умолчанию. */
@kotlinx.serialization.Serializable
data class Chunk(val events: List<Event>)
