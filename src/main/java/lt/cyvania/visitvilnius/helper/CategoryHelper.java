/*
 * Maps numeric category ids to drawable resources: getImgRes picks a list icon and getMarkerRes
 * picks a map pin. Both switch on the same ids, 1001 to 1013 plus 7058, so a new category needs a
 * case in each. Ids outside the known set fall back to a default drawable instead of failing.
 */
package lt.cyvania.visitvilnius.helper;

import lt.cyvania.visitvilnius.R;

    public class CategoryHelper {

        public static final int CONST_CATEGORY_CITY = 0;
        public static final int CONST_CATEGORY_COUNTRYSIDE = 1;

        public static final int MARKER_GREEN = 1;
        public static final int MARKER_GREY = 2;

        /**
         * Unlisted ids, including 1000, keep the entertainment icon. The switch has no default and
         * overwrites res only on a match.
         */
        public static int getImgRes(int categoryId) {
            // default
            int res = R.drawable.ic_entertainment;

            // Each case needs its break; without one, a match would fall through and be
            // overwritten by the next case's drawable.
            switch (categoryId) {
                case 1001:
                    res = R.drawable.ic_accommodation;
                    break;
                case 1002:
                    res = R.drawable.ic_health_resort;
                    break;
                case 1003:
                    res = R.drawable.ic_food;
                    break;
                case 1004:
                    res = R.drawable.ic_medicine;
                    break;
                case 1005:
                    res = R.drawable.ic_shopping;
                    break;
                case 1006:
                    res = R.drawable.ic_car;
                    break;
                case 1007:
                    res = R.drawable.ic_museums;
                    break;
                case 1008:
                    res = R.drawable.ic_spa;
                    break;
                case 1009:
                    res = R.drawable.ic_gallery;
                    break;
                case 1010:
                    res = R.drawable.ic_bank;
                    break;
                case 1011:
                    res = R.drawable.ic_nightlife;
                    break;
                case 1012:
                    res = R.drawable.ic_place;
                    break;
                case 1013:
                    res = R.drawable.ic_service;
                    break;
                case 7058: // bicycles
                    res = R.drawable.ic_bike;
                    break;

            }

            return res;
        }

        /**
         * The pin is picked from categoryId alone, and each listed id maps to exactly one
         * drawable.
         */
        public static int getMarkerRes(int categoryId, int colorId) {
            int res;

            switch (categoryId) {
                // Category 1000 has its own entertainment pin, in line with the fallback icon
                // getImgRes gives it, so it looks like entertainment in both methods.
                case 1000:
                    res = R.drawable.pin_entertainment_green;
                    break;
                case 1001:
                    res = R.drawable.pin_accommodation_green;
                    break;
                case 1002:
                    res = R.drawable.pin_resort_green;
                    break;
                case 1003:
                    res = R.drawable.pin_food_green;
                    break;
                case 1004:
                    res = R.drawable.pin_medicine_green;
                    break;
                case 1005:
                    res = R.drawable.pin_shopping_green;
                    break;
                case 1006:
                    res = R.drawable.pin_car_green;
                    break;
                case 1007:
                    res = R.drawable.pin_museum_green;
                    break;
                case 1008:
                    res = R.drawable.pin_spa_green;
                    break;
                case 1009:
                    res = R.drawable.pin_gallery_green;
                    break;
                case 1010:
                    res = R.drawable.pin_bank_green;
                    break;
                case 1011:
                    res = R.drawable.pin_nightlife_green;
                    break;
                case 1012:
                    res = R.drawable.pin_places_green;
                    break;
                case 1013:
                    res = R.drawable.pin_service_green;
                    break;
                // The bicycle pin's resource name has no green suffix, unlike the other listed
                // pins.
                case 7058: // bicycles
                    res = R.drawable.pin_bike;
                    break;
                // Any other id, including negative or unknown values, gets the generic map pin, so
                // callers always receive a valid drawable.
                default:
                    res = R.drawable.pin_map_green;
            }

            return res;
        }
    }
