/*
 * Normalizes text for accent-insensitive matching by lowercasing it and folding nine Lithuanian
 * letters with diacritics to their plain Latin base letters.
 */
package lt.cyvania.visitvilnius.helper;

    public class StringSimplifier {

        /**
         * Lowercasing first means only lowercase mappings are needed; for example, Šv. Jonų
         * becomes sv. jonu. toLowerCase uses the default locale, and a null argument throws.
         */
        public static String simplify(String string) {
            String result = string.toLowerCase();

            for (Replaceable replaceable : REPLACEABLES) {
                result = result.replace(replaceable.normal, replaceable.simple);
            }

            return result;
        }

        private static final Replaceable[] REPLACEABLES = new Replaceable[] {
            new Replaceable('ą', 'a'),
            new Replaceable('č', 'c'),
            new Replaceable('ę', 'e'),
            new Replaceable('ė', 'e'),
            new Replaceable('į', 'i'),
            new Replaceable('š', 's'),
            new Replaceable('ų', 'u'),
            new Replaceable('ū', 'u'),
            new Replaceable('ž', 'z')
        };

        private static class Replaceable {

            public final char simple;
            public final char normal;

            /**
             * The accented letter comes first and its replacement second, which is the reverse of
             * the field order above.
             */
            public Replaceable(char normal, char simple) {
                this.normal = normal;
                this.simple = simple;
            }
        }
    }
