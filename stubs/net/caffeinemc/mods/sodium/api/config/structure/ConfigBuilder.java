// Stand-in for the host (Sodium's config API and its video settings screen), written from the mod's callers.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.option.ControlValueFormatter;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Collects the pages, groups and options a mod registers, in order, and acts as the settings
 * screen built from them: {@link #apply} moves an option as its control would (binding setter,
 * then storage handler), {@link #press} clicks a button, {@link #lines} shows every option's
 * name and formatted value.
 */
public final class ConfigBuilder {
    private final List<ModOptions> mods = new ArrayList<>();
    private final Map<String, Option<?>> options = new LinkedHashMap<>();

    public ModOptions registerOwnModOptions() {
        ModOptions mod = new ModOptions();
        mods.add(mod);
        return mod;
    }

    public Page createOptionPage() {
        return new Page();
    }

    public Group createOptionGroup() {
        return new Group();
    }

    public IntegerOption createIntegerOption(Identifier id) {
        return add(new IntegerOption(id));
    }

    public BooleanOption createBooleanOption(Identifier id) {
        return add(new BooleanOption(id));
    }

    public ExternalButtonOption createExternalButtonOption(Identifier id) {
        return add(new ExternalButtonOption(id));
    }

    private <T extends Option<?>> T add(T option) {
        options.put(option.id.toString(), option);
        return option;
    }

    public void apply(String id, String value) {
        option(id).apply(value);
    }

    public void press(String id) {
        if (!(option(id) instanceof ExternalButtonOption button)) throw new IllegalArgumentException(id + " is not a button");
        button.screenConsumer.accept(new Screen());
    }

    private Option<?> option(String id) {
        Option<?> option = options.get(id);
        if (option == null) throw new IllegalArgumentException("no option " + id + "; there are " + options.keySet());
        return option;
    }

    /** The screen as text: each mod, page and group, then each option with its shown value. */
    public List<String> lines() {
        List<String> out = new ArrayList<>();
        for (ModOptions mod : mods) {
            out.add(mod.name + " (icon " + mod.icon + ")");
            for (Page page : mod.pages) {
                out.add("  page: " + page.name.getString());
                for (Group group : page.groups) {
                    out.add("    " + group.name.getString());
                    for (Option<?> option : group.options) {
                        out.add("      " + option.name.getString() + " [" + option.id + "]: " + option.shown());
                    }
                }
            }
        }
        return out;
    }

    public static final class ModOptions {
        private String name;
        private Identifier icon;
        private final List<Page> pages = new ArrayList<>();

        public ModOptions setName(String name) {
            this.name = name;
            return this;
        }

        public ModOptions setIcon(Identifier icon) {
            this.icon = icon;
            return this;
        }

        public ModOptions addPage(Page page) {
            pages.add(page);
            return this;
        }
    }

    public static final class Page {
        private Component name;
        private final List<Group> groups = new ArrayList<>();

        public Page setName(Component name) {
            this.name = name;
            return this;
        }

        public Page addOptionGroup(Group group) {
            groups.add(group);
            return this;
        }
    }

    public static final class Group {
        private Component name;
        private final List<Option<?>> options = new ArrayList<>();

        public Group setName(Component name) {
            this.name = name;
            return this;
        }

        public Group addOption(Option<?> option) {
            options.add(option);
            return this;
        }
    }

    public abstract static class Option<S extends Option<S>> {
        final Identifier id;
        Component name;
        Runnable storage = () -> { };

        Option(Identifier id) {
            this.id = id;
        }

        @SuppressWarnings("unchecked")
        public S setName(Component name) {
            this.name = name;
            return (S) this;
        }

        /**
         * setTooltip drops the tooltip in this stub, while Sodium keeps it and shows it for the
         * option.
         */
        @SuppressWarnings("unchecked")
        public S setTooltip(Component tooltip) {
            return (S) this;
        }

        @SuppressWarnings("unchecked")
        public S setStorageHandler(Runnable storage) {
            this.storage = storage;
            return (S) this;
        }

        /**
         * setImpact drops the impact in this stub, while Sodium shows it beside the option.
         */
        @SuppressWarnings("unchecked")
        public S setImpact(OptionImpact impact) {
            return (S) this;
        }

        abstract void apply(String value);

        abstract String shown();
    }

    public static final class IntegerOption extends Option<IntegerOption> {
        private int min;
        private int max;
        private int step = 1;
        private ControlValueFormatter formatter = v -> Component.literal(String.valueOf(v));
        private Consumer<Integer> setter;
        private Supplier<Integer> getter;

        IntegerOption(Identifier id) {
            super(id);
        }

        /**
         * The per-value tooltip function is dropped here, while Sodium uses it to build the
         * option's tooltip.
         */
        public IntegerOption setTooltip(Function<Integer, Component> tooltip) {
            return this;
        }

        /**
         * The default value is not stored in this stub, while Sodium records it for the option.
         */
        public IntegerOption setDefaultValue(int value) {
            return this;
        }

        public IntegerOption setRange(int min, int max, int step) {
            this.min = min;
            this.max = max;
            this.step = step;
            return this;
        }

        public IntegerOption setValueFormatter(ControlValueFormatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public IntegerOption setBinding(Consumer<Integer> setter, Supplier<Integer> getter) {
            this.setter = setter;
            this.getter = getter;
            return this;
        }

        /** The slider only stops on min, min + step, ... up to max. */
        @Override
        void apply(String value) {
            int v = Integer.parseInt(value);
            if (v < min || v > max || (v - min) % step != 0) {
                throw new IllegalArgumentException(id + " takes " + min + " to " + max + " in steps of " + step + ", not " + v);
            }
            setter.accept(v);
            storage.run();
        }

        @Override
        String shown() {
            return formatter.format(getter.get()).getString();
        }
    }

    public static final class BooleanOption extends Option<BooleanOption> {
        private Consumer<Boolean> setter;
        private Supplier<Boolean> getter;

        BooleanOption(Identifier id) {
            super(id);
        }

        /**
         * As with the integer option, the default is not stored here, while Sodium records it.
         */
        public BooleanOption setDefaultValue(boolean value) {
            return this;
        }

        public BooleanOption setBinding(Consumer<Boolean> setter, Supplier<Boolean> getter) {
            this.setter = setter;
            this.getter = getter;
            return this;
        }

        @Override
        void apply(String value) {
            if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException(id + " takes true or false");
            setter.accept(Boolean.parseBoolean(value));
            storage.run();
        }

        @Override
        String shown() {
            return getter.get() ? "On" : "Off";
        }
    }

    public static final class ExternalButtonOption extends Option<ExternalButtonOption> {
        private Consumer<Screen> screenConsumer = screen -> { };

        ExternalButtonOption(Identifier id) {
            super(id);
        }

        public ExternalButtonOption setScreenConsumer(Consumer<Screen> consumer) {
            this.screenConsumer = consumer;
            return this;
        }

        @Override
        void apply(String value) {
            throw new IllegalArgumentException(id + " is a button: use --press");
        }

        @Override
        String shown() {
            return "[button]";
        }
    }
}
