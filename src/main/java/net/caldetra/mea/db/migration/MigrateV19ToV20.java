package net.caldetra.mea.db.migration;

/** Brings a database of any version below 20 to the current schema. */
public class MigrateV19ToV20 extends Migration {
}
