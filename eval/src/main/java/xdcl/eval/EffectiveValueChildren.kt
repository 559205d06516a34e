/*
 * Lists the direct child values of an evaluated node for tree walks, with flags to skip composed
 * containers, map keys or container contributions, or to keep only entries whose origin is Config.
 */
package xdcl.eval

fun EffectiveValue.children(
    descendMapKeys: Boolean = true,
    descendComposedMapKeys: Boolean = descendMapKeys,
    descendComposedContainers: Boolean = true,
    projectContainerContribution: Boolean = true,
    configOriginOnly: Boolean = false,
): Sequence<EffectiveValue> = when (this) {
    is EffectiveSequence -> if (this is EffectiveComposedList && !descendComposedContainers) {
        emptySequence()
    } else if (!configOriginOnly) {
        values.asSequence()
    } else {
        // Filters by index so values and origins stay aligned; a null origin is not Config, so it
        // is dropped too.
        values.indices.asSequence()
            .filter { origins[it] == CompositionOrigin.Config }
            .map { values[it] }
    }
    is EffectiveAssociation -> if (this is EffectiveComposedMap && !descendComposedContainers) {
        emptySequence()
    } else {
        val descendTheseMapKeys = if (this is EffectiveComposedMap) descendComposedMapKeys else descendMapKeys
        val mapKeys = keys
        val mapValues = values
        val mapOrigins = if (configOriginOnly) origins else null
        mapValues.indices.asSequence().flatMap { index ->
            val value = mapValues[index]
            val origin = mapOrigins?.get(index)
            when {
                value == null -> emptySequence()
                // Unlike sequences, a null origin is kept here; only a non-null origin other than
                // Config drops the entry.
                origin != null && origin != CompositionOrigin.Config -> emptySequence()
                // Yields the key before its value, so an entry a→1 gives a, then 1.
                descendTheseMapKeys -> sequenceOf(mapKeys[index], value)
                else -> sequenceOf(value)
            }
        }
    }
    is EffectiveContainerContribution -> if (projectContainerContribution) sequenceOf(project(this)) else emptySequence()
    is EffectiveRecord, is EffectivePrimitive, is EffectivePoison, is EffectiveDefaultsEntry -> emptySequence()
}
