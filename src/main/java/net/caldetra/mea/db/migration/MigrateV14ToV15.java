package net.caldetra.mea.db.migration;

/** Brings a database of any version below 15 to the current schema. */
public class MigrateV14ToV15 extends Migration {
}
