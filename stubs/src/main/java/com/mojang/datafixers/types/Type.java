// Stand-in for DataFixerUpper's Type (com.mojang.datafixers.types.Type): only the parameter type of
// BlockEntityType.Builder.build, which the mod calls with null.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
