/*
 * Serves a fixed set of string resources through the standard ResourceBundle interface, with all
 * text held in a static open-addressed hash table. The static initializer first decodes two packed
 * character blocks into keyStrings, in order. It then fills table with key/value pairs: each key
 * sits at an even index and its value at the next index. lookup finds a key by double hashing over
 * that layout, and handleGetObject returns the value, replacing a single-element String[] with its
 * first element. getKeys walks the even slots, and get_msgid_plural_table and pluralEval give the
 * plural keys and their form selector, which picks form 0 for every count.
 */
package com.jetbrains.toolbox.i18n;
import com.jetbrains.toolbox.ApplicationHandler;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Because this class extends ResourceBundle directly, handleGetObject and getKeys supply all
 * lookups. The two static arrays are filled once, in the static initializer, before any instance
 * can use them, and neither is written to afterwards.
 */
public class Messages_ja extends ResourceBundle {

  // hashtable of key/value pairs
  private static final Object[] table = new Object[1378];
  // key strings
  private static final String[] keyStrings = new String[722];

  static {
    // Decodes the packed string data: each chunk is prefixed by its length,
    // the first block is decoded with key 124, the second with key 117.
    int kp = 0;
    // k is the packed block being read. Inside it, each chunk is preceded by one char whose
    // numeric value is that chunk's length.
    String k = "";
    int length = "".length();
    // inc is the length of the chunk about to be read. '\f' is char 12, so the first chunk of the
    // first block is 12 chars long.
    char inc = '\f';
    // ip starts one before the block because every read first does ip++ to step over a length
    // char. For the first chunk there is no length char, and -1 + 1 lands on index 0.
    int ip = -1;

    // Each pass of the outer loop reads one chunk of the first block with key 124. continue outer
    // moves to the next chunk of that block.
    outer:
    while (true) {
      // The key is reset on every outer pass because the inner loop switches it to 117 once the
      // second block starts.
      int key = 124;
      ip++;
      String chunk = k.substring(ip, ip + inc);
      // stage -1 selects the default branch, which is used for the first block. The value 0 is set
      // only when the second block begins.
      int stage = -1;
      while (true) {
        // Each chunk is decoded independently with the current key, and the result is appended to
        // keyStrings at kp. This order is what the fixed keyStrings indices in the table
        // assignments below depend on.
        String decrypted = decryptString(key, toChars(chunk));
        switch (stage) {
          // This branch handles the second block. After storing the string, it reads the next
          // length char and leaves the switch, so execution falls to the key-117 read below and
          // the loop repeats.
          case 0:
            keyStrings[kp++] = decrypted;
            if ((ip += inc) < length) {
              inc = k.charAt(ip);
              break;
            }
            // The end of the second block ends decoding. At this point kp has counted every string
            // that was stored.
            break outer;

          // This branch handles the first block. While chunks remain, it jumps back to the outer
          // loop, which keeps key 124.
          default:
            keyStrings[kp++] = decrypted;
            if ((ip += inc) < length) {
              inc = k.charAt(ip);
              continue outer;
            }
            // Reached when the first block is used up. The cursor state is reset for the second
            // block, whose first chunk is 9 chars long, and the code then falls through to the
            // key-117 read below.
            k = "";
            length = "".length();
            inc = '\t';
            ip = -1;
            break;
        }
        // Every chunk of the second block is decoded with key 117. stage 0 keeps later iterations
        // in the case 0 branch.
        key = 117;
        ip++;
        chunk = k.substring(ip, ip + inc);
        stage = 0;
      }
    }

    // Slot 0 holds the empty-string key and slot 1 its value. "".hashCode() is 0, so lookup
    // computes idx 0 and matches this entry on its first probe.
    table[0] = "";
    // From here on, table[2*s] is a key and table[2*s+1] is its value for slot s. An entry can
    // only be found if its key sits at the index lookup computes for it, or further along its
    // probe sequence, with no empty key slot before it. Moving or adding a key therefore means
    // recomputing its position from its hashCode.
    table[1] = keyStrings[721];
    table[2] = keyStrings[13];
    table[3] = keyStrings[244];
    table[4] = keyStrings[484];
    table[5] = keyStrings[384];
    table[6] = keyStrings[210];
    table[7] = keyStrings[305];
    table[10] = keyStrings[52];
    table[11] = keyStrings[211];
    table[16] = keyStrings[525];
    table[17] = keyStrings[309];
    table[18] = keyStrings[451];
    table[19] = keyStrings[19];
    table[22] = keyStrings[521];
    table[23] = keyStrings[599];
    table[28] = keyStrings[394];
    table[29] = keyStrings[405];
    table[32] = keyStrings[562];
    table[33] = keyStrings[341];
    table[36] = keyStrings[597];
    table[37] = keyStrings[637];
    table[42] = keyStrings[619];
    table[43] = keyStrings[407];
    table[46] = keyStrings[618];
    table[47] = keyStrings[346];
    table[48] = keyStrings[43];
    // A String[] in a value position marks a plural entry. handleGetObject returns element 0 of
    // it, and each array built here has exactly one element, matching pluralEval's 0.
    table[49] = keyStrings[446];
    table[50] = keyStrings[185];
    table[51] = keyStrings[250];
    table[62] = keyStrings[264];
    table[63] = keyStrings[434];
    table[68] = keyStrings[11];
    table[69] = keyStrings[261];
    table[70] = keyStrings[485];
    table[71] = keyStrings[95];
    table[72] = keyStrings[270];
    table[73] = keyStrings[515];
    table[74] = keyStrings[501];
    table[75] = keyStrings[423];
    table[82] = keyStrings[220];
    table[83] = keyStrings[205];
    table[84] = keyStrings[96];
    table[85] = keyStrings[330];
    table[86] = keyStrings[535];
    // This value position holds a one-element array rather than a String, so lookup returns the
    // array itself and handleGetObject returns keyStrings[26].
    table[87] = new String[]{keyStrings[26]};
    table[94] = keyStrings[531];
    table[95] = keyStrings[5];
    table[96] = keyStrings[78];
    table[97] = keyStrings[93];
    table[98] = keyStrings[419];
    table[99] = keyStrings[402];
    table[100] = keyStrings[439];
    table[101] = keyStrings[113];
    table[108] = keyStrings[208];
    table[109] = keyStrings[397];
    table[116] = keyStrings[218];
    table[117] = keyStrings[319];
    table[120] = keyStrings[504];
    table[121] = keyStrings[252];
    table[128] = keyStrings[259];
    table[129] = keyStrings[197];
    table[132] = keyStrings[544];
    table[133] = keyStrings[77];
    table[136] = keyStrings[388];
    table[137] = keyStrings[294];
    table[142] = keyStrings[125];
    table[143] = keyStrings[622];
    table[148] = keyStrings[702];
    table[149] = keyStrings[492];
    table[150] = keyStrings[182];
    table[151] = keyStrings[23];
    table[158] = keyStrings[674];
    table[159] = keyStrings[415];
    table[164] = keyStrings[58];
    table[165] = keyStrings[395];
    table[166] = keyStrings[353];
    table[167] = keyStrings[63];
    table[168] = keyStrings[1];
    table[169] = keyStrings[435];
    table[170] = keyStrings[385];
    table[171] = keyStrings[669];
    table[172] = keyStrings[642];
    table[173] = keyStrings[122];
    table[174] = keyStrings[141];
    table[175] = keyStrings[719];
    table[176] = keyStrings[49];
    table[177] = keyStrings[559];
    table[178] = keyStrings[468];
    table[179] = new String[]{keyStrings[588]};
    table[180] = keyStrings[431];
    table[181] = keyStrings[283];
    table[182] = keyStrings[361];
    table[183] = keyStrings[593];
    table[184] = keyStrings[39];
    table[185] = keyStrings[338];
    table[194] = keyStrings[20];
    table[195] = keyStrings[287];
    table[196] = keyStrings[32];
    table[197] = keyStrings[143];
    table[198] = keyStrings[276];
    table[199] = keyStrings[609];
    table[202] = keyStrings[567];
    table[203] = keyStrings[406];
    table[204] = keyStrings[703];
    table[205] = keyStrings[389];
    table[208] = keyStrings[201];
    table[209] = keyStrings[517];
    table[210] = keyStrings[183];
    table[211] = keyStrings[84];
    table[212] = keyStrings[116];
    table[213] = keyStrings[462];
    table[214] = keyStrings[271];
    table[215] = keyStrings[246];
    table[216] = keyStrings[689];
    table[217] = keyStrings[213];
    table[220] = keyStrings[47];
    table[221] = keyStrings[53];
    table[222] = keyStrings[174];
    table[223] = keyStrings[660];
    table[224] = keyStrings[701];
    table[225] = keyStrings[452];
    table[230] = keyStrings[72];
    table[231] = keyStrings[262];
    table[232] = keyStrings[548];
    table[233] = keyStrings[606];
    table[236] = keyStrings[398];
    table[237] = keyStrings[512];
    table[244] = keyStrings[422];
    table[245] = keyStrings[367];
    table[246] = keyStrings[591];
    table[247] = keyStrings[506];
    table[248] = keyStrings[432];
    table[249] = keyStrings[236];
    table[250] = keyStrings[335];
    table[251] = keyStrings[643];
    table[252] = keyStrings[378];
    table[253] = keyStrings[344];
    table[254] = keyStrings[458];
    table[255] = keyStrings[216];
    table[258] = keyStrings[711];
    table[259] = keyStrings[345];
    table[262] = keyStrings[499];
    table[263] = keyStrings[605];
    table[264] = keyStrings[589];
    table[265] = keyStrings[704];
    table[266] = keyStrings[254];
    table[267] = keyStrings[586];
    table[268] = keyStrings[356];
    table[269] = keyStrings[60];
    table[272] = keyStrings[363];
    table[273] = keyStrings[668];
    table[274] = keyStrings[516];
    table[275] = keyStrings[471];
    table[278] = keyStrings[104];
    table[279] = keyStrings[424];
    table[280] = keyStrings[189];
    table[281] = keyStrings[654];
    table[286] = keyStrings[524];
    table[287] = keyStrings[444];
    table[288] = keyStrings[239];
    table[289] = keyStrings[14];
    table[296] = keyStrings[229];
    table[297] = keyStrings[522];
    table[298] = keyStrings[165];
    table[299] = keyStrings[440];
    table[300] = keyStrings[563];
    table[301] = keyStrings[476];
    table[302] = keyStrings[73];
    table[303] = keyStrings[616];
    table[304] = keyStrings[698];
    table[305] = keyStrings[575];
    table[318] = keyStrings[322];
    table[319] = keyStrings[416];
    table[320] = keyStrings[132];
    table[321] = keyStrings[282];
    table[328] = keyStrings[556];
    table[329] = keyStrings[580];
    table[332] = keyStrings[324];
    table[333] = keyStrings[627];
    table[336] = keyStrings[62];
    table[337] = keyStrings[534];
    table[340] = keyStrings[66];
    table[341] = keyStrings[233];
    table[342] = keyStrings[695];
    table[343] = keyStrings[638];
    table[350] = keyStrings[158];
    table[351] = keyStrings[184];
    table[352] = keyStrings[34];
    table[353] = keyStrings[312];
    table[354] = keyStrings[708];
    table[355] = keyStrings[479];
    table[358] = keyStrings[417];
    table[359] = keyStrings[87];
    table[362] = keyStrings[430];
    table[363] = keyStrings[631];
    table[364] = keyStrings[300];
    table[365] = keyStrings[145];
    table[366] = keyStrings[295];
    table[367] = keyStrings[15];
    table[368] = keyStrings[664];
    table[369] = keyStrings[169];
    table[374] = keyStrings[608];
    table[375] = keyStrings[256];
    table[380] = keyStrings[359];
    table[381] = keyStrings[640];
    table[384] = keyStrings[459];
    table[385] = keyStrings[90];
    table[386] = keyStrings[376];
    table[387] = keyStrings[311];
    table[392] = keyStrings[614];
    table[393] = keyStrings[354];
    table[398] = keyStrings[630];
    table[399] = new String[]{keyStrings[68]};
    table[402] = keyStrings[481];
    table[403] = keyStrings[530];
    table[404] = keyStrings[128];
    table[405] = keyStrings[67];
    table[408] = keyStrings[539];
    table[409] = keyStrings[694];
    table[412] = keyStrings[545];
    table[413] = keyStrings[117];
    table[418] = keyStrings[44];
    table[419] = keyStrings[74];
    table[424] = keyStrings[94];
    table[425] = keyStrings[134];
    table[430] = keyStrings[526];
    table[431] = new String[]{keyStrings[155]};
    table[432] = keyStrings[433];
    table[433] = keyStrings[577];
    table[434] = keyStrings[684];
    table[435] = keyStrings[35];
    table[436] = keyStrings[114];
    table[437] = keyStrings[159];
    table[440] = keyStrings[550];
    table[441] = keyStrings[475];
    table[442] = keyStrings[280];
    table[443] = keyStrings[166];
    table[444] = keyStrings[279];
    table[445] = keyStrings[691];
    table[446] = keyStrings[245];
    table[447] = keyStrings[6];
    table[448] = keyStrings[372];
    table[449] = keyStrings[223];
    table[452] = keyStrings[498];
    table[453] = keyStrings[135];
    table[454] = keyStrings[206];
    table[455] = keyStrings[221];
    table[458] = keyStrings[248];
    table[459] = keyStrings[679];
    table[462] = keyStrings[553];
    table[463] = keyStrings[27];
    table[464] = keyStrings[298];
    table[465] = keyStrings[400];
    table[470] = keyStrings[472];
    table[471] = keyStrings[314];
    table[474] = keyStrings[108];
    table[475] = keyStrings[611];
    table[480] = keyStrings[217];
    table[481] = keyStrings[461];
    table[482] = keyStrings[320];
    table[483] = keyStrings[139];
    table[484] = keyStrings[379];
    table[485] = keyStrings[196];
    table[486] = keyStrings[265];
    table[487] = keyStrings[161];
    table[488] = keyStrings[186];
    table[489] = keyStrings[404];
    table[490] = keyStrings[391];
    table[491] = keyStrings[110];
    table[492] = keyStrings[167];
    table[493] = keyStrings[105];
    table[494] = keyStrings[455];
    table[495] = keyStrings[30];
    table[498] = keyStrings[337];
    table[499] = keyStrings[115];
    table[500] = keyStrings[168];
    table[501] = keyStrings[536];
    table[504] = keyStrings[339];
    table[505] = keyStrings[29];
    table[506] = keyStrings[225];
    table[507] = keyStrings[386];
    table[510] = keyStrings[532];
    table[511] = keyStrings[678];
    table[512] = keyStrings[340];
    table[513] = keyStrings[177];
    table[514] = keyStrings[302];
    table[515] = keyStrings[447];
    table[516] = keyStrings[170];
    table[517] = keyStrings[658];
    table[518] = keyStrings[348];
    table[519] = keyStrings[190];
    table[522] = keyStrings[670];
    table[523] = keyStrings[326];
    table[526] = keyStrings[375];
    table[527] = keyStrings[633];
    table[528] = keyStrings[594];
    table[529] = keyStrings[37];
    table[530] = keyStrings[408];
    table[531] = keyStrings[355];
    table[532] = keyStrings[321];
    table[533] = keyStrings[224];
    table[534] = keyStrings[232];
    table[535] = keyStrings[175];
    table[540] = keyStrings[228];
    table[541] = keyStrings[636];
    table[542] = keyStrings[483];
    table[543] = keyStrings[546];
    table[544] = keyStrings[387];
    table[545] = keyStrings[360];
    table[548] = keyStrings[48];
    table[549] = keyStrings[487];
    table[550] = keyStrings[554];
    table[551] = keyStrings[304];
    table[552] = keyStrings[103];
    table[553] = keyStrings[715];
    table[554] = keyStrings[3];
    table[555] = keyStrings[427];
    table[558] = keyStrings[332];
    table[559] = keyStrings[488];
    table[566] = keyStrings[538];
    table[567] = keyStrings[396];
    table[568] = keyStrings[653];
    table[569] = keyStrings[612];
    table[572] = keyStrings[663];
    table[573] = keyStrings[581];
    table[574] = keyStrings[150];
    table[575] = keyStrings[411];
    table[580] = keyStrings[31];
    table[581] = keyStrings[592];
    table[584] = keyStrings[2];
    table[585] = keyStrings[219];
    table[590] = keyStrings[390];
    table[591] = keyStrings[195];
    table[598] = keyStrings[469];
    table[599] = keyStrings[365];
    table[602] = keyStrings[242];
    table[603] = keyStrings[706];
    table[604] = keyStrings[24];
    table[605] = keyStrings[136];
    table[606] = keyStrings[303];
    table[607] = keyStrings[493];
    table[614] = keyStrings[343];
    table[615] = keyStrings[199];
    table[616] = keyStrings[209];
    table[617] = keyStrings[443];
    table[618] = keyStrings[621];
    table[619] = keyStrings[275];
    table[622] = keyStrings[710];
    table[623] = keyStrings[269];
    table[624] = keyStrings[448];
    table[625] = keyStrings[191];
    table[626] = keyStrings[561];
    table[627] = keyStrings[568];
    table[630] = keyStrings[4];
    table[631] = keyStrings[582];
    table[632] = keyStrings[107];
    table[633] = keyStrings[263];
    table[636] = keyStrings[673];
    table[637] = keyStrings[142];
    table[638] = keyStrings[513];
    table[639] = keyStrings[511];
    table[642] = keyStrings[257];
    table[643] = keyStrings[120];
    table[650] = keyStrings[505];
    table[651] = keyStrings[661];
    table[652] = keyStrings[329];
    table[653] = keyStrings[677];
    table[656] = keyStrings[449];
    table[657] = keyStrings[16];
    table[662] = keyStrings[508];
    table[663] = keyStrings[157];
    table[664] = keyStrings[470];
    table[665] = keyStrings[649];
    table[666] = keyStrings[644];
    table[667] = keyStrings[414];
    table[672] = keyStrings[573];
    table[673] = keyStrings[285];
    table[674] = keyStrings[317];
    table[675] = keyStrings[204];
    table[678] = keyStrings[717];
    table[679] = keyStrings[409];
    table[686] = keyStrings[281];
    table[687] = keyStrings[489];
    table[688] = keyStrings[83];
    table[689] = keyStrings[123];
    table[700] = keyStrings[75];
    table[701] = new String[]{keyStrings[146]};
    table[702] = keyStrings[564];
    table[703] = keyStrings[687];
    table[704] = keyStrings[51];
    table[705] = keyStrings[187];
    table[718] = keyStrings[425];
    table[719] = keyStrings[557];
    table[728] = keyStrings[149];
    table[729] = keyStrings[639];
    table[732] = keyStrings[119];
    table[733] = keyStrings[160];
    table[734] = keyStrings[587];
    table[735] = keyStrings[315];
    table[736] = keyStrings[696];
    table[737] = keyStrings[368];
    table[742] = keyStrings[610];
    table[743] = keyStrings[102];
    table[744] = keyStrings[0];
    table[745] = keyStrings[180];
    table[748] = keyStrings[297];
    table[749] = keyStrings[194];
    table[750] = keyStrings[399];
    table[751] = keyStrings[173];
    table[754] = keyStrings[12];
    table[755] = keyStrings[126];
    table[756] = keyStrings[318];
    table[757] = keyStrings[357];
    table[764] = keyStrings[28];
    table[765] = keyStrings[41];
    table[766] = keyStrings[421];
    table[767] = keyStrings[607];
    table[772] = keyStrings[507];
    table[773] = keyStrings[720];
    table[776] = keyStrings[497];
    table[777] = keyStrings[382];
    table[778] = keyStrings[156];
    table[779] = keyStrings[665];
    table[780] = keyStrings[445];
    table[781] = keyStrings[137];
    table[784] = keyStrings[164];
    table[785] = keyStrings[700];
    table[794] = keyStrings[705];
    table[795] = keyStrings[79];
    table[796] = keyStrings[64];
    table[797] = keyStrings[713];
    table[798] = keyStrings[682];
    table[799] = keyStrings[466];
    table[802] = keyStrings[613];
    table[803] = keyStrings[306];
    table[804] = keyStrings[693];
    table[805] = keyStrings[494];
    table[806] = keyStrings[528];
    table[807] = keyStrings[70];
    table[808] = keyStrings[628];
    table[809] = keyStrings[601];
    table[814] = keyStrings[278];
    table[815] = keyStrings[478];
    table[816] = keyStrings[80];
    table[817] = keyStrings[428];
    table[820] = keyStrings[648];
    table[821] = keyStrings[124];
    table[822] = keyStrings[523];
    table[823] = keyStrings[42];
    table[832] = keyStrings[683];
    table[833] = keyStrings[336];
    table[836] = keyStrings[237];
    table[837] = keyStrings[369];
    table[840] = keyStrings[364];
    table[841] = keyStrings[576];
    table[842] = keyStrings[518];
    table[843] = keyStrings[97];
    table[844] = keyStrings[403];
    table[845] = keyStrings[685];
    table[846] = keyStrings[540];
    table[847] = keyStrings[138];
    table[852] = keyStrings[258];
    table[853] = keyStrings[697];
    table[854] = keyStrings[620];
    table[855] = keyStrings[676];
    table[858] = keyStrings[291];
    table[859] = keyStrings[81];
    table[860] = keyStrings[712];
    table[861] = keyStrings[651];
    table[864] = keyStrings[371];
    table[865] = keyStrings[268];
    table[868] = keyStrings[207];
    table[869] = keyStrings[527];
    table[876] = keyStrings[457];
    table[877] = keyStrings[260];
    table[878] = keyStrings[238];
    table[879] = keyStrings[542];
    table[880] = keyStrings[453];
    table[881] = keyStrings[571];
    table[890] = keyStrings[615];
    table[891] = keyStrings[500];
    table[892] = keyStrings[465];
    table[893] = keyStrings[325];
    table[906] = keyStrings[286];
    table[907] = keyStrings[652];
    table[908] = keyStrings[412];
    table[909] = keyStrings[602];
    table[914] = keyStrings[133];
    table[915] = keyStrings[202];
    table[916] = keyStrings[188];
    table[917] = keyStrings[688];
    table[920] = keyStrings[162];
    table[921] = keyStrings[88];
    table[922] = keyStrings[585];
    table[923] = keyStrings[645];
    table[924] = keyStrings[61];
    table[925] = keyStrings[617];
    table[928] = keyStrings[9];
    table[929] = keyStrings[659];
    table[930] = keyStrings[603];
    table[931] = keyStrings[241];
    table[932] = keyStrings[65];
    table[933] = keyStrings[547];
    table[934] = keyStrings[393];
    table[935] = keyStrings[56];
    table[936] = keyStrings[198];
    table[937] = keyStrings[251];
    table[940] = keyStrings[57];
    table[941] = keyStrings[502];
    table[942] = keyStrings[349];
    table[943] = keyStrings[707];
    table[948] = keyStrings[289];
    table[949] = keyStrings[436];
    table[950] = keyStrings[438];
    // The same decoded string can serve as the value of several keys: keyStrings[466] is also the
    // value at index 799.
    table[951] = keyStrings[466];
    table[960] = keyStrings[127];
    table[961] = keyStrings[377];
    table[972] = keyStrings[456];
    table[973] = keyStrings[463];
    table[982] = keyStrings[130];
    table[983] = keyStrings[370];
    table[988] = keyStrings[467];
    table[989] = keyStrings[441];
    table[990] = keyStrings[101];
    table[991] = keyStrings[222];
    table[998] = keyStrings[623];
    table[999] = keyStrings[323];
    table[1002] = keyStrings[578];
    table[1003] = keyStrings[111];
    table[1006] = keyStrings[566];
    table[1007] = keyStrings[203];
    table[1010] = keyStrings[474];
    table[1011] = keyStrings[600];
    table[1014] = keyStrings[541];
    table[1015] = keyStrings[76];
    table[1016] = keyStrings[595];
    table[1017] = keyStrings[118];
    table[1018] = keyStrings[38];
    table[1019] = keyStrings[410];
    table[1020] = keyStrings[342];
    table[1021] = keyStrings[85];
    table[1024] = keyStrings[91];
    table[1025] = keyStrings[477];
    table[1026] = keyStrings[692];
    table[1027] = keyStrings[460];
    table[1028] = keyStrings[667];
    table[1029] = keyStrings[686];
    table[1038] = keyStrings[172];
    table[1039] = keyStrings[301];
    table[1042] = keyStrings[672];
    table[1043] = keyStrings[572];
    table[1052] = keyStrings[569];
    table[1053] = keyStrings[147];
    table[1056] = keyStrings[657];
    table[1057] = keyStrings[373];
    table[1058] = keyStrings[71];
    table[1059] = keyStrings[100];
    table[1060] = keyStrings[495];
    table[1061] = keyStrings[533];
    table[1062] = keyStrings[681];
    table[1063] = keyStrings[490];
    table[1064] = keyStrings[310];
    table[1065] = keyStrings[551];
    table[1068] = keyStrings[655];
    table[1069] = keyStrings[598];
    table[1070] = keyStrings[675];
    table[1071] = keyStrings[200];
    table[1072] = keyStrings[178];
    table[1073] = keyStrings[635];
    table[1082] = keyStrings[148];
    table[1083] = keyStrings[491];
    table[1086] = keyStrings[709];
    table[1087] = keyStrings[273];
    table[1088] = keyStrings[454];
    table[1089] = keyStrings[36];
    table[1090] = keyStrings[374];
    table[1091] = keyStrings[266];
    table[1092] = keyStrings[272];
    table[1093] = new String[]{keyStrings[671]};
    table[1100] = keyStrings[234];
    table[1101] = keyStrings[154];
    table[1104] = keyStrings[7];
    table[1105] = keyStrings[381];
    table[1106] = keyStrings[647];
    table[1107] = keyStrings[552];
    table[1108] = keyStrings[520];
    table[1109] = keyStrings[288];
    table[1116] = keyStrings[442];
    table[1117] = keyStrings[131];
    table[1120] = keyStrings[464];
    table[1121] = keyStrings[413];
    table[1122] = keyStrings[350];
    table[1123] = keyStrings[529];
    table[1124] = keyStrings[292];
    table[1125] = keyStrings[22];
    table[1132] = keyStrings[17];
    table[1133] = keyStrings[153];
    table[1136] = keyStrings[519];
    table[1137] = keyStrings[179];
    table[1138] = keyStrings[352];
    table[1139] = keyStrings[18];
    table[1140] = keyStrings[420];
    table[1141] = keyStrings[308];
    table[1142] = keyStrings[555];
    table[1143] = keyStrings[549];
    table[1150] = keyStrings[514];
    table[1151] = keyStrings[176];
    table[1152] = keyStrings[59];
    table[1153] = keyStrings[121];
    table[1164] = keyStrings[327];
    table[1165] = keyStrings[45];
    table[1166] = keyStrings[231];
    table[1167] = keyStrings[129];
    table[1168] = keyStrings[253];
    table[1169] = keyStrings[99];
    table[1170] = keyStrings[82];
    table[1171] = keyStrings[626];
    table[1172] = keyStrings[537];
    table[1173] = keyStrings[716];
    table[1176] = keyStrings[240];
    table[1177] = keyStrings[624];
    table[1178] = keyStrings[54];
    table[1179] = keyStrings[214];
    table[1180] = keyStrings[152];
    table[1181] = keyStrings[235];
    table[1182] = keyStrings[226];
    table[1183] = keyStrings[450];
    table[1186] = keyStrings[334];
    table[1187] = keyStrings[171];
    table[1188] = keyStrings[714];
    table[1189] = new String[]{keyStrings[510]};
    table[1192] = keyStrings[193];
    table[1193] = keyStrings[46];
    table[1196] = keyStrings[558];
    table[1197] = keyStrings[401];
    table[1198] = keyStrings[718];
    table[1199] = keyStrings[429];
    table[1200] = keyStrings[380];
    table[1201] = keyStrings[509];
    table[1204] = keyStrings[255];
    table[1205] = keyStrings[33];
    table[1208] = keyStrings[299];
    table[1209] = keyStrings[629];
    table[1210] = keyStrings[366];
    table[1211] = keyStrings[290];
    table[1212] = keyStrings[590];
    table[1213] = keyStrings[333];
    table[1214] = keyStrings[560];
    table[1215] = keyStrings[641];
    table[1216] = keyStrings[570];
    table[1217] = keyStrings[109];
    table[1218] = keyStrings[596];
    table[1219] = keyStrings[151];
    table[1222] = keyStrings[632];
    table[1223] = keyStrings[249];
    table[1226] = keyStrings[307];
    table[1227] = keyStrings[503];
    table[1228] = keyStrings[543];
    table[1229] = keyStrings[21];
    table[1238] = keyStrings[274];
    table[1239] = keyStrings[293];
    table[1240] = keyStrings[583];
    table[1241] = keyStrings[656];
    table[1244] = keyStrings[112];
    table[1245] = keyStrings[69];
    table[1246] = keyStrings[8];
    table[1247] = new String[]{keyStrings[192]};
    table[1250] = keyStrings[634];
    table[1251] = keyStrings[296];
    table[1256] = keyStrings[699];
    table[1257] = keyStrings[574];
    table[1262] = keyStrings[98];
    table[1263] = keyStrings[215];
    table[1286] = keyStrings[383];
    table[1287] = keyStrings[92];
    table[1290] = keyStrings[482];
    table[1291] = keyStrings[243];
    table[1296] = keyStrings[144];
    table[1297] = keyStrings[650];
    table[1300] = keyStrings[50];
    table[1301] = keyStrings[313];
    table[1302] = keyStrings[328];
    table[1303] = keyStrings[351];
    table[1310] = keyStrings[496];
    table[1311] = keyStrings[347];
    table[1312] = keyStrings[625];
    table[1313] = keyStrings[418];
    table[1314] = keyStrings[106];
    table[1315] = keyStrings[247];
    table[1318] = keyStrings[480];
    table[1319] = keyStrings[267];
    table[1326] = keyStrings[227];
    table[1327] = keyStrings[362];
    table[1328] = keyStrings[316];
    table[1329] = keyStrings[55];
    table[1330] = keyStrings[181];
    table[1331] = keyStrings[565];
    table[1332] = keyStrings[680];
    table[1333] = keyStrings[392];
    table[1342] = keyStrings[666];
    table[1343] = keyStrings[40];
    table[1344] = keyStrings[604];
    table[1345] = keyStrings[284];
    table[1350] = keyStrings[140];
    table[1351] = keyStrings[426];
    table[1352] = keyStrings[646];
    table[1353] = keyStrings[86];
    table[1354] = keyStrings[437];
    table[1355] = keyStrings[662];
    table[1356] = keyStrings[584];
    table[1357] = keyStrings[358];
    table[1362] = keyStrings[230];
    table[1363] = keyStrings[579];
    table[1364] = keyStrings[25];
    // This is the last filled pair. Indices 1366 to 1377 stay null, like the other gaps, which
    // ends lookup probes and is skipped by getKeys.
    table[1365] = keyStrings[486];
  }

	/**
	 * The selector function for ngettext().
	 */
	public static long pluralEval (long n)
	{
		// Returns form 0 for every n, negative or huge included. That index selects the only
		// element of each one-element plural array in the table.
		return 0;
	}

	/**
	 * Returns the keys that have plural forms.
	 */
	public static final String[] get_msgid_plural_table ()
	{
    	// Lists the eight keys whose table values are String[] entries. A fresh array is built on
    	// each call, so a caller that changes it does not affect later calls.
    	return new String[] { keyStrings[89], keyStrings[690], keyStrings[473], keyStrings[163], keyStrings[212], keyStrings[331], keyStrings[277], keyStrings[10] };
  }

	/**
	 * Hashtable lookup function.
	 */
	public Object lookup (String key)
	{
		// Clearing the sign bit keeps the remainders non-negative.
		int hash_val = key.hashCode() & 0x7fffffff;
		// The table has 689 slots, with each key at an even index and its value right after it.
		// Example: hash 1000 gives slot 311, index 622.
		int idx = (hash_val % 689) << 1;
		{
			// The first probe is at the home slot. A null key slot means the key was never placed,
			// since the shown code never empties a filled slot. A null key throws
			// NullPointerException at hashCode before this point.
			Object found = table[idx];
			if (found == null) return null; // not found
			// found can only be a key here, because idx is always even and values sit only at odd
			// indices.
			if (key.equals(found)) return table[idx + 1]; // found
		}
		// The step is 1 to 687 slots, doubled to stay on key positions, so it is never zero. The
		// loop ends only at an empty slot or a match.
		int incr = ((hash_val % 687) + 1) << 1;
		// Keys that collide at the home slot are compared again at each later step.
		for (;;)
		{
			// Continuing the example above, hash 1000 gives incr (313 + 1) * 2 = 628. The next
			// probe is at index 1250, and the one after that at 1878 - 1378 = 500.
			idx += incr;
			// 1378 is 689 slots times two entries.
			if (idx >= 1378) idx -= 1378;
			// Probing follows the same rules as the first check: an empty key slot ends the search
			// with null, and an equal key returns its neighbour.
			Object found = table[idx];
			if (found == null) return null; // not found
			if (key.equals(found)) return table[idx + 1]; // found
		}
	}

	/**
	 * getObject() method.
	 */
	@Override
	public Object handleGetObject (String key) throws MissingResourceException
	{
		// lookup returns null for an unknown key. ResourceBundle.getObject then tries the parent
		// bundle, and only if no bundle has the key does it throw MissingResourceException.
		Object obj = lookup(key);
		// Plural entries hold a String[], and the first form is returned.
		if (obj instanceof String[])
			obj = ((String[])obj)[0];
		// Values are returned as stored, usually a String. Only the plural arrays are unwrapped.
		return obj;
	}

	/**
	 * getKeys() method.
	 */
	@Override
	public Enumeration getKeys ()
	{
		// The enumeration covers only this table's keys, not those of any parent bundle. Keys come
		// out in table order, not sorted order.
		return
			new Enumeration()
			{
				// Between calls, idx always rests on a non-null key index or on 1378.
				private int idx = 0;
				{
					ApplicationHandler[] handlers = Messages_zh_CN.XmlUtilExa();
					// Moves idx to the first occupied key slot. Slot 0 holds the empty key, so
					// with this table the loop body does not run.
					while (idx < 1378 && table[idx] == null)
					{
						idx += 2;
						if (handlers == null)
							break;
					}
				}
				@Override
				public boolean hasMoreElements ()
				{
					// The end is reached once idx passes the last key, which sits at 1364.
					return (idx < 1378);
				}
				@Override
				public Object nextElement ()
				{
					// Once hasMoreElements is false, idx is 1378, so calling this method again
					// indexes past the array and throws ArrayIndexOutOfBoundsException.
					Object key = table[idx];
					// Skip empty slots so idx stops at the next key or at 1378.
					do idx += 2; while (idx < 1378 && table[idx] == null);
					// The first key returned is the empty string at slot 0.
					return key;
				}
			};
	}

	/**
	 * getParent() method.
	 */
	public ResourceBundle getParent ()
	{
		// Exposes the protected parent field inherited from ResourceBundle. It is null unless the
		// bundle loader or setParent assigned a parent.
		return parent;
	}

	// first decoding step for a single-character string
	private static char[] toXorChars (String val)
	{
		// Works on a char copy of the string and returns it.
		char[] src = val.toCharArray();
		// Only a one-char string is changed, by XOR with 0x30. Longer strings come back with their
		// chars untouched.
		if (src.length < 2)
			src[0] ^= 0x30;
		return src;
	}

	// XORs each character with the key and a position-dependent constant
	private static String decryptString (int k, char[] src)
	{
		// Each char is XORed with k combined with one of seven constants, chosen by index % 7. XOR
		// is its own inverse, so running the same key twice restores the input.
		int index = 0;
		int klen = src.length;
		
		// The given array is changed in place and then wrapped in the new String, so the caller's
		// array no longer holds its original chars.
		while (index < klen)
		{
			// As an example, index 9 gives 9 % 7 = 2, so with k = 124 (0x7C) the mask is 0x32 ^
			// 0x7C = 0x4E.
			switch (index % 7)
			{
			case 0:
				// Every constant and both keys used here are below 0x80. The mask therefore flips
				// only the low 7 bits, and the compound assignment keeps the high bits of each
				// 16-bit char.
				src[index] ^= (0x21 ^ k);
				break;
			case 1:
				src[index] ^= (0x34 ^ k);
				break;
			case 2:
				src[index] ^= (0x32 ^ k);
				break;
			case 3:
				src[index] ^= (0x5E ^ k);
				break;
			case 4:
				src[index] ^= (0x70 ^ k);
				break;
			case 5:
				src[index] ^= (0x6D ^ k);
				break;
			default: // case 6
				// Index % 7 can only be 6 at this point, since cases 0 to 5 are handled above.
				src[index] ^= (0x30 ^ k);
				break;
			}
			index++;
		}
		// Interning makes equal decoded strings share one pooled instance. lookup still compares
		// keys with equals, so correctness does not depend on that sharing.
		return new String(src).intern();
	}

}
