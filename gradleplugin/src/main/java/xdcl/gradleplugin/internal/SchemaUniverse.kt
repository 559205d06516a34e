package xdcl.gradleplugin.internal

import xdcl.gradleplugin.ParsedSchema
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TopLevelDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl

/**
 * Cross-file index of a complete XDCL schema: every top-level declaration of all parsed `.xdsl` files,
 * grouped by kind and paired with the file it was declared in.
 */
internal class SchemaUniverse private constructor(
    val files: List<ParsedSchema>,
    val templates: List<DeclEntry<TemplateDecl>>,
    val records: List<DeclEntry<RecordDecl>>,
    val traits: List<DeclEntry<TraitDecl>>,
    val extensions: List<DeclEntry<ExtensionDecl>>,
    val typeAliases: List<DeclEntry<TypeAliasDecl>>,
) {
    companion object {
        /**
         * An empty file list yields an empty universe with all kind lists empty. Duplicate names
         * across files are kept side by side and are not merged or rejected here.
         */
        fun build(files: List<ParsedSchema>): SchemaUniverse {
            val templates = mutableListOf<DeclEntry<TemplateDecl>>()
            val records = mutableListOf<DeclEntry<RecordDecl>>()
            val traits = mutableListOf<DeclEntry<TraitDecl>>()
            val extensions = mutableListOf<DeclEntry<ExtensionDecl>>()
            val typeAliases = mutableListOf<DeclEntry<TypeAliasDecl>>()
            for (f in files) {
                // Declarations are appended in file order, then source order within each file, so
                // every kind list keeps a stable, deterministic order across builds.
                for (d in f.file.decls) when (d) {
                    is TemplateDecl -> templates += DeclEntry(f, d)
                    is RecordDecl -> records += DeclEntry(f, d)
                    is TraitDecl -> traits += DeclEntry(f, d)
                    is ExtensionDecl -> extensions += DeclEntry(f, d)
                    is TypeAliasDecl -> typeAliases += DeclEntry(f, d)
                    // Exhaustive over TopLevelDecl; a new declaration kind must be handled here.
                }
            }
            // The mutable lists are handed over as read-only List views; nothing else holds them,
            // so the index cannot change after build returns.
            return SchemaUniverse(files, templates, records, traits, extensions, typeAliases)
        }
    }
}
