package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_zh_CN extends ResourceBundle {
  private static final Object[] table;
  private static final String[] encodedStrings;
  private static ApplicationHandler[] handlers;
  
  static {
    String[] arrayOfString = new String[720];
    ApplicationHandler[] arrayOfApplicationHandler = new ApplicationHandler[1];
    int i = 0;
    setHandlers(arrayOfApplicationHandler);
    String str1 = "";
    int m = ""
      .length();
    char j = '\u0010';
    int k = -1;
    // Decodes two packed blocks of length-prefixed chunks; the first block uses key 49, the second key 35.
    decodeLoop:
    while (true) {
      int key = 49;
      k++;
      String chunk = str1.substring(k, k + j);
      int stage = -1;
      while (true) {
        String str2 = decodeString(key, toXorChars(chunk));
        switch (stage) {
          case 0:
            arrayOfString[i++] = str2;
            if ((k += j) < m) {
              j = str1.charAt(k);
              break;
            }
            break decodeLoop;
          default:
            arrayOfString[i++] = str2;
            if ((k += j) < m) {
              j = str1.charAt(k);
              continue decodeLoop;
            }
            str1 = "";
            m = ""
              .length();
            j = '\u000b';
            k = -1;
            break;
        }
        key = 35;
        k++;
        chunk = str1.substring(k, k + j);
        stage = 0;
      }
    }
    encodedStrings = arrayOfString;
    Object[] arrayOfObject = new Object[1378];
    arrayOfObject[0] = "";
    arrayOfObject[1] = encodedStrings[583];
    arrayOfObject[2] = encodedStrings[459];
    arrayOfObject[3] = encodedStrings[314];
    arrayOfObject[4] = encodedStrings[475];
    arrayOfObject[5] = encodedStrings[690];
    arrayOfObject[6] = encodedStrings[704];
    arrayOfObject[7] = encodedStrings[471];
    
    arrayOfObject[10] = encodedStrings[74];
    arrayOfObject[11] = encodedStrings[33];
    
    arrayOfObject[16] = encodedStrings[48];
    arrayOfObject[17] = encodedStrings[411];
    arrayOfObject[18] = encodedStrings[29];
    arrayOfObject[19] = encodedStrings[602];
    
    arrayOfObject[22] = encodedStrings[99];
    arrayOfObject[23] = encodedStrings[444];
    
    arrayOfObject[28] = encodedStrings[648];
    arrayOfObject[29] = encodedStrings[386];
    
    arrayOfObject[32] = encodedStrings[284];
    arrayOfObject[33] = encodedStrings[478];
    
    arrayOfObject[36] = encodedStrings[332];
    arrayOfObject[37] = encodedStrings[357];
    
    arrayOfObject[42] = encodedStrings[687];
    arrayOfObject[43] = encodedStrings[609];
    
    arrayOfObject[46] = encodedStrings[710];
    arrayOfObject[47] = encodedStrings[526];
    arrayOfObject[48] = encodedStrings[25];
    arrayOfObject[49] = encodedStrings[686];
    arrayOfObject[50] = encodedStrings[430];
    arrayOfObject[51] = encodedStrings[296];
    
    arrayOfObject[62] = encodedStrings[612];
    arrayOfObject[63] = encodedStrings[415];
    
    arrayOfObject[68] = encodedStrings[189];
    arrayOfObject[69] = encodedStrings[43];
    arrayOfObject[70] = encodedStrings[464];
    arrayOfObject[71] = encodedStrings[384];
    arrayOfObject[72] = encodedStrings[529];
    arrayOfObject[73] = encodedStrings[12];
    arrayOfObject[74] = encodedStrings[157];
    arrayOfObject[75] = encodedStrings[98];
    
    arrayOfObject[82] = encodedStrings[465];
    arrayOfObject[83] = encodedStrings[651];
    arrayOfObject[84] = encodedStrings[242];
    arrayOfObject[85] = encodedStrings[441];
    arrayOfObject[86] = encodedStrings[188];
    arrayOfObject[87] = new String[] { encodedStrings[398] };
    
    arrayOfObject[94] = encodedStrings[520];
    arrayOfObject[95] = encodedStrings[714];
    arrayOfObject[96] = encodedStrings[472];
    arrayOfObject[97] = encodedStrings[548];
    arrayOfObject[98] = encodedStrings[553];
    arrayOfObject[99] = encodedStrings[679];
    arrayOfObject[100] = encodedStrings[285];
    arrayOfObject[101] = encodedStrings[630];
    
    arrayOfObject[108] = encodedStrings[480];
    arrayOfObject[109] = encodedStrings[405];
    
    arrayOfObject[116] = encodedStrings[484];
    arrayOfObject[117] = encodedStrings[591];
    
    arrayOfObject[120] = encodedStrings[7];
    arrayOfObject[121] = encodedStrings[159];
    
    arrayOfObject[128] = encodedStrings[485];
    arrayOfObject[129] = encodedStrings[654];
    
    arrayOfObject[132] = encodedStrings[306];
    arrayOfObject[133] = encodedStrings[582];
    
    arrayOfObject[136] = encodedStrings[272];
    arrayOfObject[137] = encodedStrings[222];
    
    arrayOfObject[142] = encodedStrings[462];
    arrayOfObject[143] = encodedStrings[61];
    
    arrayOfObject[148] = encodedStrings[331];
    arrayOfObject[149] = encodedStrings[396];
    arrayOfObject[150] = encodedStrings[565];
    arrayOfObject[151] = encodedStrings[261];
    
    arrayOfObject[158] = encodedStrings[461];
    arrayOfObject[159] = encodedStrings[377];
    
    arrayOfObject[164] = encodedStrings[24];
    arrayOfObject[165] = encodedStrings[486];
    arrayOfObject[166] = encodedStrings[522];
    arrayOfObject[167] = encodedStrings[665];
    arrayOfObject[168] = encodedStrings[275];
    arrayOfObject[169] = encodedStrings[373];
    arrayOfObject[170] = encodedStrings[374];
    arrayOfObject[171] = encodedStrings[39];
    arrayOfObject[172] = encodedStrings[514];
    arrayOfObject[173] = encodedStrings[557];
    arrayOfObject[174] = encodedStrings[706];
    arrayOfObject[175] = encodedStrings[500];
    arrayOfObject[176] = encodedStrings[569];
    arrayOfObject[177] = encodedStrings[466];
    arrayOfObject[178] = encodedStrings[716];
    arrayOfObject[179] = new String[] { encodedStrings[54] };
    arrayOfObject[180] = encodedStrings[369];
    arrayOfObject[181] = encodedStrings[626];
    arrayOfObject[182] = encodedStrings[643];
    arrayOfObject[183] = encodedStrings[47];
    arrayOfObject[184] = encodedStrings[120];
    arrayOfObject[185] = encodedStrings[597];
    
    arrayOfObject[194] = encodedStrings[658];
    arrayOfObject[195] = encodedStrings[606];
    arrayOfObject[196] = encodedStrings[579];
    arrayOfObject[197] = encodedStrings[443];
    arrayOfObject[198] = encodedStrings[619];
    arrayOfObject[199] = encodedStrings[77];
    
    arrayOfObject[202] = encodedStrings[551];
    arrayOfObject[203] = encodedStrings[147];
    arrayOfObject[204] = encodedStrings[44];
    arrayOfObject[205] = encodedStrings[174];
    
    arrayOfObject[208] = encodedStrings[559];
    arrayOfObject[209] = encodedStrings[362];
    arrayOfObject[210] = encodedStrings[693];
    arrayOfObject[211] = encodedStrings[339];
    arrayOfObject[212] = encodedStrings[429];
    arrayOfObject[213] = encodedStrings[321];
    arrayOfObject[214] = encodedStrings[558];
    arrayOfObject[215] = encodedStrings[13];
    arrayOfObject[216] = encodedStrings[610];
    arrayOfObject[217] = encodedStrings[299];
    
    arrayOfObject[220] = encodedStrings[659];
    arrayOfObject[221] = encodedStrings[637];
    arrayOfObject[222] = encodedStrings[622];
    arrayOfObject[223] = encodedStrings[169];
    arrayOfObject[224] = encodedStrings[505];
    arrayOfObject[225] = encodedStrings[409];
    
    arrayOfObject[230] = encodedStrings[697];
    arrayOfObject[231] = encodedStrings[394];
    arrayOfObject[232] = encodedStrings[58];
    arrayOfObject[233] = encodedStrings[335];
    
    arrayOfObject[236] = encodedStrings[30];
    arrayOfObject[237] = encodedStrings[41];
    
    arrayOfObject[244] = encodedStrings[177];
    arrayOfObject[245] = encodedStrings[620];
    arrayOfObject[246] = encodedStrings[316];
    arrayOfObject[247] = encodedStrings[164];
    arrayOfObject[248] = encodedStrings[138];
    arrayOfObject[249] = encodedStrings[358];
    arrayOfObject[250] = encodedStrings[393];
    arrayOfObject[251] = encodedStrings[165];
    arrayOfObject[252] = encodedStrings[348];
    arrayOfObject[253] = encodedStrings[63];
    arrayOfObject[254] = encodedStrings[446];
    arrayOfObject[255] = encodedStrings[300];
    arrayOfObject[258] = encodedStrings[416];
    
    arrayOfObject[259] = "";
    
    arrayOfObject[262] = encodedStrings[149];
    arrayOfObject[263] = encodedStrings[382];
    arrayOfObject[264] = encodedStrings[337];
    arrayOfObject[265] = encodedStrings[585];
    arrayOfObject[266] = encodedStrings[616];
    arrayOfObject[267] = encodedStrings[271];
    arrayOfObject[268] = encodedStrings[375];
    arrayOfObject[269] = encodedStrings[454];
    
    arrayOfObject[272] = encodedStrings[617];
    arrayOfObject[273] = encodedStrings[6];
    arrayOfObject[274] = encodedStrings[363];
    arrayOfObject[275] = encodedStrings[666];
    
    arrayOfObject[278] = encodedStrings[20];
    arrayOfObject[279] = encodedStrings[105];
    arrayOfObject[280] = encodedStrings[473];
    arrayOfObject[281] = encodedStrings[367];
    
    arrayOfObject[286] = encodedStrings[680];
    arrayOfObject[287] = encodedStrings[412];
    arrayOfObject[288] = encodedStrings[290];
    arrayOfObject[289] = encodedStrings[50];
    
    arrayOfObject[296] = encodedStrings[56];
    arrayOfObject[297] = encodedStrings[167];
    arrayOfObject[298] = encodedStrings[1];
    arrayOfObject[299] = encodedStrings[312];
    arrayOfObject[300] = encodedStrings[655];
    arrayOfObject[301] = encodedStrings[228];
    arrayOfObject[302] = encodedStrings[501];
    arrayOfObject[303] = encodedStrings[667];
    arrayOfObject[304] = encodedStrings[319];
    arrayOfObject[305] = encodedStrings[410];
    
    arrayOfObject[318] = encodedStrings[124];
    arrayOfObject[319] = encodedStrings[253];
    arrayOfObject[320] = encodedStrings[216];
    arrayOfObject[321] = encodedStrings[67];
    
    arrayOfObject[328] = encodedStrings[170];
    arrayOfObject[329] = encodedStrings[699];
    
    arrayOfObject[332] = encodedStrings[2];
    arrayOfObject[333] = encodedStrings[135];
    
    arrayOfObject[336] = encodedStrings[343];
    arrayOfObject[337] = encodedStrings[708];
    
    arrayOfObject[340] = encodedStrings[592];
    arrayOfObject[341] = encodedStrings[576];
    arrayOfObject[342] = encodedStrings[190];
    arrayOfObject[343] = encodedStrings[112];
    
    arrayOfObject[350] = encodedStrings[199];
    arrayOfObject[351] = encodedStrings[354];
    arrayOfObject[352] = encodedStrings[401];
    arrayOfObject[353] = encodedStrings[40];
    arrayOfObject[354] = encodedStrings[385];
    arrayOfObject[355] = encodedStrings[168];
    
    arrayOfObject[358] = encodedStrings[23];
    arrayOfObject[359] = encodedStrings[440];
    
    arrayOfObject[362] = encodedStrings[197];
    arrayOfObject[363] = encodedStrings[155];
    arrayOfObject[364] = encodedStrings[301];
    arrayOfObject[365] = encodedStrings[366];
    arrayOfObject[366] = encodedStrings[671];
    arrayOfObject[367] = encodedStrings[210];
    arrayOfObject[368] = encodedStrings[215];
    arrayOfObject[369] = encodedStrings[192];
    
    arrayOfObject[374] = encodedStrings[244];
    arrayOfObject[375] = encodedStrings[379];
    
    arrayOfObject[380] = encodedStrings[8];
    arrayOfObject[381] = encodedStrings[110];
    
    arrayOfObject[384] = encodedStrings[516];
    arrayOfObject[385] = encodedStrings[298];
    arrayOfObject[386] = encodedStrings[572];
    arrayOfObject[387] = encodedStrings[128];
    
    arrayOfObject[392] = encodedStrings[535];
    arrayOfObject[393] = encodedStrings[227];
    
    arrayOfObject[398] = encodedStrings[250];
    arrayOfObject[399] = new String[] { encodedStrings[233] };
    
    arrayOfObject[402] = encodedStrings[603];
    arrayOfObject[403] = encodedStrings[641];
    arrayOfObject[404] = encodedStrings[176];
    arrayOfObject[405] = encodedStrings[220];
    
    arrayOfObject[408] = encodedStrings[184];
    arrayOfObject[409] = encodedStrings[371];
    
    arrayOfObject[412] = encodedStrings[320];
    arrayOfObject[413] = encodedStrings[293];
    
    arrayOfObject[418] = encodedStrings[85];
    arrayOfObject[419] = encodedStrings[566];
    
    arrayOfObject[424] = encodedStrings[200];
    arrayOfObject[425] = encodedStrings[575];
    
    arrayOfObject[430] = encodedStrings[541];
    arrayOfObject[431] = new String[] { encodedStrings[488] };
    arrayOfObject[432] = encodedStrings[380];
    arrayOfObject[433] = encodedStrings[554];
    arrayOfObject[434] = encodedStrings[533];
    arrayOfObject[435] = encodedStrings[645];
    arrayOfObject[436] = encodedStrings[457];
    arrayOfObject[437] = encodedStrings[423];
    
    arrayOfObject[440] = encodedStrings[438];
    arrayOfObject[441] = encodedStrings[123];
    arrayOfObject[442] = encodedStrings[27];
    arrayOfObject[443] = encodedStrings[589];
    arrayOfObject[444] = encodedStrings[681];
    arrayOfObject[445] = encodedStrings[106];
    arrayOfObject[446] = encodedStrings[326];
    arrayOfObject[447] = encodedStrings[229];
    arrayOfObject[448] = encodedStrings[238];
    arrayOfObject[449] = encodedStrings[552];
    
    arrayOfObject[452] = encodedStrings[14];
    arrayOfObject[453] = encodedStrings[291];
    arrayOfObject[454] = encodedStrings[146];
    arrayOfObject[455] = encodedStrings[661];
    
    arrayOfObject[458] = encodedStrings[439];
    arrayOfObject[459] = encodedStrings[19];
    
    arrayOfObject[462] = encodedStrings[476];
    arrayOfObject[463] = encodedStrings[152];
    arrayOfObject[464] = encodedStrings[618];
    arrayOfObject[465] = encodedStrings[376];
    
    arrayOfObject[470] = encodedStrings[537];
    arrayOfObject[471] = encodedStrings[717];
    
    arrayOfObject[474] = encodedStrings[224];
    arrayOfObject[475] = encodedStrings[455];
    
    arrayOfObject[480] = encodedStrings[563];
    arrayOfObject[481] = encodedStrings[245];
    arrayOfObject[482] = encodedStrings[495];
    arrayOfObject[483] = encodedStrings[692];
    arrayOfObject[484] = encodedStrings[561];
    arrayOfObject[485] = encodedStrings[595];
    arrayOfObject[486] = encodedStrings[69];
    arrayOfObject[487] = encodedStrings[450];
    arrayOfObject[488] = encodedStrings[584];
    arrayOfObject[489] = encodedStrings[260];
    arrayOfObject[490] = encodedStrings[660];
    arrayOfObject[491] = encodedStrings[294];
    arrayOfObject[492] = encodedStrings[404];
    arrayOfObject[493] = encodedStrings[32];
    arrayOfObject[494] = encodedStrings[198];
    arrayOfObject[495] = encodedStrings[141];
    
    arrayOfObject[498] = encodedStrings[504];
    arrayOfObject[499] = encodedStrings[178];
    arrayOfObject[500] = encodedStrings[269];
    arrayOfObject[501] = encodedStrings[254];
    
    arrayOfObject[504] = encodedStrings[344];
    arrayOfObject[505] = encodedStrings[469];
    arrayOfObject[506] = encodedStrings[701];
    arrayOfObject[507] = encodedStrings[15];
    
    arrayOfObject[510] = encodedStrings[355];
    arrayOfObject[511] = encodedStrings[458];
    arrayOfObject[512] = encodedStrings[587];
    arrayOfObject[513] = encodedStrings[273];
    arrayOfObject[514] = encodedStrings[323];
    arrayOfObject[515] = encodedStrings[116];
    arrayOfObject[516] = encodedStrings[191];
    arrayOfObject[517] = encodedStrings[266];
    arrayOfObject[518] = encodedStrings[623];
    arrayOfObject[519] = encodedStrings[52];
    
    arrayOfObject[522] = encodedStrings[511];
    arrayOfObject[523] = encodedStrings[64];
    
    arrayOfObject[526] = encodedStrings[65];
    arrayOfObject[527] = encodedStrings[292];
    arrayOfObject[528] = encodedStrings[577];
    arrayOfObject[529] = encodedStrings[580];
    arrayOfObject[530] = encodedStrings[286];
    arrayOfObject[531] = encodedStrings[347];
    arrayOfObject[532] = encodedStrings[91];
    arrayOfObject[533] = encodedStrings[432];
    arrayOfObject[534] = encodedStrings[17];
    arrayOfObject[535] = encodedStrings[49];
    
    arrayOfObject[540] = encodedStrings[531];
    arrayOfObject[541] = encodedStrings[255];
    arrayOfObject[542] = encodedStrings[218];
    arrayOfObject[543] = encodedStrings[279];
    arrayOfObject[544] = encodedStrings[449];
    arrayOfObject[545] = encodedStrings[125];
    
    arrayOfObject[548] = encodedStrings[86];
    arrayOfObject[549] = encodedStrings[80];
    arrayOfObject[550] = encodedStrings[204];
    arrayOfObject[551] = encodedStrings[613];
    arrayOfObject[552] = encodedStrings[601];
    arrayOfObject[553] = encodedStrings[36];
    arrayOfObject[554] = encodedStrings[322];
    arrayOfObject[555] = encodedStrings[156];
    
    arrayOfObject[558] = encodedStrings[297];
    arrayOfObject[559] = encodedStrings[420];
    
    arrayOfObject[566] = encodedStrings[18];
    arrayOfObject[567] = encodedStrings[163];
    arrayOfObject[568] = encodedStrings[489];
    arrayOfObject[569] = encodedStrings[694];
    
    arrayOfObject[572] = encodedStrings[92];
    arrayOfObject[573] = encodedStrings[546];
    arrayOfObject[574] = encodedStrings[114];
    arrayOfObject[575] = encodedStrings[684];
    
    arrayOfObject[580] = encodedStrings[249];
    arrayOfObject[581] = encodedStrings[11];
    
    arrayOfObject[584] = encodedStrings[346];
    arrayOfObject[585] = encodedStrings[675];
    
    arrayOfObject[590] = encodedStrings[71];
    arrayOfObject[591] = encodedStrings[96];
    
    arrayOfObject[598] = encodedStrings[590];
    arrayOfObject[599] = encodedStrings[383];
    
    arrayOfObject[602] = encodedStrings[53];
    arrayOfObject[603] = encodedStrings[203];
    arrayOfObject[604] = encodedStrings[718];
    arrayOfObject[605] = encodedStrings[570];
    arrayOfObject[606] = encodedStrings[479];
    arrayOfObject[607] = encodedStrings[644];
    
    arrayOfObject[614] = encodedStrings[506];
    arrayOfObject[615] = encodedStrings[345];
    arrayOfObject[616] = encodedStrings[83];
    arrayOfObject[617] = encodedStrings[451];
    arrayOfObject[618] = encodedStrings[186];
    arrayOfObject[619] = encodedStrings[308];
    
    arrayOfObject[622] = encodedStrings[237];
    arrayOfObject[623] = encodedStrings[628];
    arrayOfObject[624] = encodedStrings[311];
    arrayOfObject[625] = encodedStrings[425];
    arrayOfObject[626] = encodedStrings[507];
    arrayOfObject[627] = encodedStrings[342];
    
    arrayOfObject[630] = encodedStrings[670];
    arrayOfObject[631] = encodedStrings[193];
    arrayOfObject[632] = encodedStrings[333];
    arrayOfObject[633] = encodedStrings[252];
    
    arrayOfObject[636] = encodedStrings[502];
    arrayOfObject[637] = encodedStrings[318];
    arrayOfObject[638] = encodedStrings[117];
    arrayOfObject[639] = encodedStrings[562];
    
    arrayOfObject[642] = encodedStrings[87];
    arrayOfObject[643] = encodedStrings[55];
    
    arrayOfObject[650] = encodedStrings[387];
    arrayOfObject[651] = encodedStrings[341];
    arrayOfObject[652] = encodedStrings[442];
    arrayOfObject[653] = encodedStrings[136];
    
    arrayOfObject[656] = encodedStrings[144];
    arrayOfObject[657] = encodedStrings[538];
    
    arrayOfObject[662] = encodedStrings[0];
    arrayOfObject[663] = encodedStrings[498];
    arrayOfObject[664] = encodedStrings[26];
    arrayOfObject[665] = encodedStrings[180];
    arrayOfObject[666] = encodedStrings[338];
    arrayOfObject[667] = encodedStrings[217];
    
    arrayOfObject[672] = encodedStrings[668];
    arrayOfObject[673] = encodedStrings[107];
    arrayOfObject[674] = encodedStrings[490];
    arrayOfObject[675] = encodedStrings[108];
    
    arrayOfObject[678] = encodedStrings[133];
    arrayOfObject[679] = encodedStrings[225];
    
    arrayOfObject[686] = encodedStrings[21];
    arrayOfObject[687] = encodedStrings[676];
    arrayOfObject[688] = encodedStrings[503];
    arrayOfObject[689] = encodedStrings[66];
    
    arrayOfObject[700] = encodedStrings[129];
    arrayOfObject[701] = new String[] { encodedStrings[656] };
    arrayOfObject[702] = encodedStrings[235];
    arrayOfObject[703] = encodedStrings[327];
    arrayOfObject[704] = encodedStrings[288];
    arrayOfObject[705] = encodedStrings[470];
    
    arrayOfObject[718] = encodedStrings[118];
    arrayOfObject[719] = encodedStrings[3];
    
    arrayOfObject[728] = encodedStrings[709];
    arrayOfObject[729] = encodedStrings[436];
    
    arrayOfObject[732] = encodedStrings[638];
    arrayOfObject[733] = encodedStrings[467];
    arrayOfObject[734] = encodedStrings[182];
    arrayOfObject[735] = encodedStrings[134];
    arrayOfObject[736] = encodedStrings[492];
    arrayOfObject[737] = encodedStrings[303];
    
    arrayOfObject[742] = encodedStrings[161];
    arrayOfObject[743] = encodedStrings[126];
    arrayOfObject[744] = encodedStrings[78];
    arrayOfObject[745] = encodedStrings[549];
    
    arrayOfObject[748] = encodedStrings[267];
    arrayOfObject[749] = encodedStrings[51];
    arrayOfObject[750] = encodedStrings[68];
    arrayOfObject[751] = encodedStrings[512];
    
    arrayOfObject[754] = encodedStrings[594];
    arrayOfObject[755] = encodedStrings[119];
    arrayOfObject[756] = encodedStrings[265];
    arrayOfObject[757] = encodedStrings[402];
    
    arrayOfObject[764] = encodedStrings[88];
    arrayOfObject[765] = encodedStrings[258];
    arrayOfObject[766] = encodedStrings[491];
    arrayOfObject[767] = encodedStrings[397];
    
    arrayOfObject[772] = encodedStrings[239];
    arrayOfObject[773] = encodedStrings[662];
    
    arrayOfObject[776] = encodedStrings[153];
    arrayOfObject[777] = encodedStrings[206];
    arrayOfObject[778] = encodedStrings[289];
    arrayOfObject[779] = encodedStrings[131];
    arrayOfObject[780] = encodedStrings[137];
    arrayOfObject[781] = encodedStrings[634];
    
    arrayOfObject[784] = encodedStrings[567];
    arrayOfObject[785] = encodedStrings[264];
    
    arrayOfObject[794] = encodedStrings[518];
    arrayOfObject[795] = encodedStrings[649];
    arrayOfObject[796] = encodedStrings[408];
    arrayOfObject[797] = encodedStrings[328];
    arrayOfObject[798] = encodedStrings[364];
    arrayOfObject[799] = encodedStrings[677];
    
    arrayOfObject[802] = encodedStrings[625];
    arrayOfObject[803] = encodedStrings[621];
    arrayOfObject[804] = encodedStrings[281];
    arrayOfObject[805] = encodedStrings[307];
    arrayOfObject[806] = encodedStrings[691];
    arrayOfObject[807] = encodedStrings[431];
    arrayOfObject[808] = encodedStrings[349];
    arrayOfObject[809] = encodedStrings[16];
    
    arrayOfObject[814] = encodedStrings[560];
    arrayOfObject[815] = encodedStrings[31];
    arrayOfObject[816] = encodedStrings[359];
    arrayOfObject[817] = encodedStrings[403];
    
    arrayOfObject[820] = encodedStrings[433];
    arrayOfObject[821] = encodedStrings[282];
    arrayOfObject[822] = encodedStrings[262];
    arrayOfObject[823] = encodedStrings[75];
    
    arrayOfObject[832] = encodedStrings[509];
    arrayOfObject[833] = encodedStrings[212];
    
    arrayOfObject[836] = encodedStrings[173];
    arrayOfObject[837] = encodedStrings[515];
    
    arrayOfObject[840] = encodedStrings[101];
    arrayOfObject[841] = encodedStrings[564];
    arrayOfObject[842] = encodedStrings[9];
    arrayOfObject[843] = encodedStrings[329];
    arrayOfObject[844] = encodedStrings[183];
    arrayOfObject[845] = encodedStrings[213];
    arrayOfObject[846] = encodedStrings[276];
    arrayOfObject[847] = encodedStrings[160];
    
    arrayOfObject[852] = encodedStrings[139];
    arrayOfObject[853] = encodedStrings[631];
    arrayOfObject[854] = encodedStrings[389];
    arrayOfObject[855] = encodedStrings[527];
    
    arrayOfObject[858] = encodedStrings[593];
    arrayOfObject[859] = encodedStrings[523];
    arrayOfObject[860] = encodedStrings[519];
    arrayOfObject[861] = encodedStrings[510];
    
    arrayOfObject[864] = encodedStrings[211];
    arrayOfObject[865] = encodedStrings[682];
    
    arrayOfObject[868] = encodedStrings[111];
    arrayOfObject[869] = encodedStrings[130];
    
    arrayOfObject[876] = encodedStrings[588];
    arrayOfObject[877] = encodedStrings[711];
    arrayOfObject[878] = encodedStrings[435];
    arrayOfObject[879] = encodedStrings[95];
    arrayOfObject[880] = encodedStrings[102];
    arrayOfObject[881] = encodedStrings[390];
    
    arrayOfObject[890] = encodedStrings[350];
    arrayOfObject[891] = encodedStrings[635];
    arrayOfObject[892] = encodedStrings[287];
    arrayOfObject[893] = encodedStrings[309];
    
    arrayOfObject[906] = encodedStrings[79];
    arrayOfObject[907] = encodedStrings[633];
    arrayOfObject[908] = encodedStrings[246];
    arrayOfObject[909] = encodedStrings[234];
    
    arrayOfObject[914] = encodedStrings[243];
    arrayOfObject[915] = encodedStrings[605];
    arrayOfObject[916] = encodedStrings[664];
    arrayOfObject[917] = encodedStrings[568];
    
    arrayOfObject[920] = encodedStrings[158];
    arrayOfObject[921] = encodedStrings[143];
    arrayOfObject[922] = encodedStrings[45];
    arrayOfObject[923] = encodedStrings[556];
    arrayOfObject[924] = encodedStrings[705];
    arrayOfObject[925] = encodedStrings[608];
    
    arrayOfObject[928] = encodedStrings[647];
    arrayOfObject[929] = encodedStrings[325];
    arrayOfObject[930] = encodedStrings[685];
    arrayOfObject[931] = encodedStrings[310];
    arrayOfObject[932] = encodedStrings[578];
    arrayOfObject[933] = encodedStrings[270];
    arrayOfObject[934] = encodedStrings[278];
    arrayOfObject[935] = encodedStrings[703];
    arrayOfObject[936] = encodedStrings[636];
    arrayOfObject[937] = encodedStrings[356];
    
    arrayOfObject[940] = encodedStrings[42];
    arrayOfObject[941] = encodedStrings[175];
    arrayOfObject[942] = encodedStrings[448];
    arrayOfObject[943] = encodedStrings[207];
    
    arrayOfObject[948] = encodedStrings[581];
    arrayOfObject[949] = encodedStrings[34];
    arrayOfObject[950] = encodedStrings[226];
    arrayOfObject[951] = encodedStrings[639];
    
    arrayOfObject[960] = encodedStrings[574];
    arrayOfObject[961] = encodedStrings[627];
    
    arrayOfObject[972] = encodedStrings[657];
    arrayOfObject[973] = encodedStrings[315];
    
    arrayOfObject[982] = encodedStrings[208];
    arrayOfObject[983] = encodedStrings[84];
    
    arrayOfObject[988] = encodedStrings[695];
    arrayOfObject[989] = encodedStrings[214];
    arrayOfObject[990] = encodedStrings[330];
    arrayOfObject[991] = encodedStrings[452];
    
    arrayOfObject[998] = encodedStrings[115];
    arrayOfObject[999] = encodedStrings[688];
    
    arrayOfObject[1002] = encodedStrings[256];
    arrayOfObject[1003] = encodedStrings[702];
    
    arrayOfObject[1006] = encodedStrings[121];
    arrayOfObject[1007] = encodedStrings[496];
    
    arrayOfObject[1010] = encodedStrings[194];
    arrayOfObject[1011] = encodedStrings[539];
    
    arrayOfObject[1014] = encodedStrings[406];
    arrayOfObject[1015] = encodedStrings[219];
    arrayOfObject[1016] = encodedStrings[205];
    arrayOfObject[1017] = encodedStrings[81];
    arrayOfObject[1018] = encodedStrings[62];
    arrayOfObject[1019] = encodedStrings[145];
    arrayOfObject[1020] = encodedStrings[172];
    arrayOfObject[1021] = encodedStrings[351];
    
    arrayOfObject[1024] = encodedStrings[241];
    arrayOfObject[1025] = encodedStrings[493];
    arrayOfObject[1026] = encodedStrings[209];
    arrayOfObject[1027] = encodedStrings[113];
    arrayOfObject[1028] = encodedStrings[399];
    arrayOfObject[1029] = encodedStrings[530];
    
    arrayOfObject[1038] = encodedStrings[352];
    arrayOfObject[1039] = encodedStrings[302];
    
    arrayOfObject[1042] = encodedStrings[295];
    arrayOfObject[1043] = encodedStrings[268];
    
    arrayOfObject[1052] = encodedStrings[187];
    arrayOfObject[1053] = encodedStrings[90];
    
    arrayOfObject[1056] = encodedStrings[221];
    arrayOfObject[1057] = encodedStrings[542];
    arrayOfObject[1058] = encodedStrings[646];
    arrayOfObject[1059] = encodedStrings[460];
    arrayOfObject[1060] = encodedStrings[487];
    arrayOfObject[1061] = encodedStrings[639];
    arrayOfObject[1062] = encodedStrings[713];
    arrayOfObject[1063] = encodedStrings[400];
    arrayOfObject[1064] = encodedStrings[544];
    arrayOfObject[1065] = encodedStrings[712];
    
    arrayOfObject[1068] = encodedStrings[97];
    arrayOfObject[1069] = encodedStrings[223];
    arrayOfObject[1070] = encodedStrings[365];
    arrayOfObject[1071] = encodedStrings[642];
    arrayOfObject[1072] = encodedStrings[104];
    arrayOfObject[1073] = encodedStrings[571];
    
    arrayOfObject[1082] = encodedStrings[340];
    arrayOfObject[1083] = encodedStrings[639];
    
    arrayOfObject[1086] = encodedStrings[673];
    arrayOfObject[1087] = encodedStrings[447];
    arrayOfObject[1088] = encodedStrings[715];
    arrayOfObject[1089] = encodedStrings[132];
    arrayOfObject[1090] = encodedStrings[707];
    arrayOfObject[1091] = encodedStrings[413];
    arrayOfObject[1092] = encodedStrings[195];
    arrayOfObject[1093] = new String[] { encodedStrings[179] };
    
    arrayOfObject[1100] = encodedStrings[481];
    arrayOfObject[1101] = encodedStrings[483];
    
    arrayOfObject[1104] = encodedStrings[426];
    arrayOfObject[1105] = encodedStrings[474];
    arrayOfObject[1106] = encodedStrings[599];
    arrayOfObject[1107] = encodedStrings[248];
    arrayOfObject[1108] = encodedStrings[35];
    arrayOfObject[1109] = encodedStrings[171];
    
    arrayOfObject[1116] = encodedStrings[37];
    arrayOfObject[1117] = encodedStrings[372];
    
    arrayOfObject[1120] = encodedStrings[72];
    arrayOfObject[1121] = encodedStrings[4];
    arrayOfObject[1122] = encodedStrings[521];
    arrayOfObject[1123] = encodedStrings[73];
    arrayOfObject[1124] = encodedStrings[196];
    arrayOfObject[1125] = encodedStrings[434];
    
    arrayOfObject[1132] = encodedStrings[424];
    arrayOfObject[1133] = encodedStrings[28];
    
    arrayOfObject[1136] = encodedStrings[683];
    arrayOfObject[1137] = encodedStrings[150];
    arrayOfObject[1138] = encodedStrings[547];
    arrayOfObject[1139] = encodedStrings[317];
    arrayOfObject[1140] = encodedStrings[334];
    arrayOfObject[1141] = encodedStrings[600];
    arrayOfObject[1142] = encodedStrings[353];
    arrayOfObject[1143] = encodedStrings[82];
    
    arrayOfObject[1150] = encodedStrings[629];
    arrayOfObject[1151] = encodedStrings[140];
    arrayOfObject[1152] = encodedStrings[596];
    arrayOfObject[1153] = encodedStrings[417];
    
    arrayOfObject[1164] = encodedStrings[513];
    arrayOfObject[1165] = encodedStrings[201];
    arrayOfObject[1166] = encodedStrings[263];
    arrayOfObject[1167] = encodedStrings[230];
    arrayOfObject[1168] = encodedStrings[624];
    arrayOfObject[1169] = encodedStrings[652];
    arrayOfObject[1170] = encodedStrings[185];
    arrayOfObject[1171] = encodedStrings[497];
    arrayOfObject[1172] = encodedStrings[543];
    arrayOfObject[1173] = encodedStrings[463];
    
    arrayOfObject[1176] = encodedStrings[89];
    arrayOfObject[1177] = encodedStrings[534];
    arrayOfObject[1178] = encodedStrings[76];
    arrayOfObject[1179] = encodedStrings[421];
    arrayOfObject[1180] = encodedStrings[477];
    arrayOfObject[1181] = encodedStrings[313];
    arrayOfObject[1182] = encodedStrings[336];
    arrayOfObject[1183] = encodedStrings[109];
    
    arrayOfObject[1186] = encodedStrings[392];
    arrayOfObject[1187] = encodedStrings[251];
    arrayOfObject[1188] = encodedStrings[678];
    arrayOfObject[1189] = new String[] { encodedStrings[428] };
    
    arrayOfObject[1192] = encodedStrings[536];
    arrayOfObject[1193] = encodedStrings[456];
    
    arrayOfObject[1196] = encodedStrings[653];
    arrayOfObject[1197] = encodedStrings[540];
    arrayOfObject[1198] = encodedStrings[388];
    arrayOfObject[1199] = encodedStrings[674];
    arrayOfObject[1200] = encodedStrings[482];
    arrayOfObject[1201] = encodedStrings[640];
    
    arrayOfObject[1204] = encodedStrings[611];
    arrayOfObject[1205] = encodedStrings[422];
    
    arrayOfObject[1208] = encodedStrings[532];
    arrayOfObject[1209] = encodedStrings[427];
    arrayOfObject[1210] = encodedStrings[453];
    arrayOfObject[1211] = encodedStrings[259];
    arrayOfObject[1212] = encodedStrings[304];
    arrayOfObject[1213] = encodedStrings[550];
    arrayOfObject[1214] = encodedStrings[142];
    arrayOfObject[1215] = encodedStrings[361];
    arrayOfObject[1216] = encodedStrings[100];
    arrayOfObject[1217] = encodedStrings[103];
    arrayOfObject[1218] = encodedStrings[57];
    arrayOfObject[1219] = encodedStrings[148];
    
    arrayOfObject[1222] = encodedStrings[231];
    arrayOfObject[1223] = encodedStrings[70];
    
    arrayOfObject[1226] = encodedStrings[494];
    arrayOfObject[1227] = encodedStrings[94];
    arrayOfObject[1228] = encodedStrings[202];
    arrayOfObject[1229] = encodedStrings[607];
    
    arrayOfObject[1238] = encodedStrings[407];
    arrayOfObject[1239] = encodedStrings[122];
    arrayOfObject[1240] = encodedStrings[391];
    arrayOfObject[1241] = encodedStrings[240];
    
    arrayOfObject[1244] = encodedStrings[10];
    arrayOfObject[1245] = encodedStrings[236];
    arrayOfObject[1246] = encodedStrings[696];
    arrayOfObject[1247] = new String[] { encodedStrings[280] };
    
    arrayOfObject[1250] = encodedStrings[127];
    arrayOfObject[1251] = encodedStrings[525];
    
    arrayOfObject[1256] = encodedStrings[162];
    arrayOfObject[1257] = encodedStrings[395];
    
    arrayOfObject[1262] = encodedStrings[324];
    arrayOfObject[1263] = encodedStrings[166];
    
    arrayOfObject[1286] = encodedStrings[418];
    arrayOfObject[1287] = encodedStrings[277];
    
    arrayOfObject[1290] = encodedStrings[445];
    arrayOfObject[1291] = encodedStrings[60];
    
    arrayOfObject[1296] = encodedStrings[283];
    arrayOfObject[1297] = encodedStrings[181];
    
    arrayOfObject[1300] = encodedStrings[598];
    arrayOfObject[1301] = encodedStrings[555];
    arrayOfObject[1302] = encodedStrings[305];
    arrayOfObject[1303] = encodedStrings[274];
    
    arrayOfObject[1310] = encodedStrings[38];
    arrayOfObject[1311] = encodedStrings[59];
    arrayOfObject[1312] = encodedStrings[698];
    arrayOfObject[1313] = encodedStrings[573];
    arrayOfObject[1314] = encodedStrings[5];
    arrayOfObject[1315] = encodedStrings[419];
    
    arrayOfObject[1318] = encodedStrings[719];
    arrayOfObject[1319] = encodedStrings[370];
    
    arrayOfObject[1326] = encodedStrings[524];
    arrayOfObject[1327] = encodedStrings[517];
    arrayOfObject[1328] = encodedStrings[93];
    arrayOfObject[1329] = encodedStrings[650];
    arrayOfObject[1330] = encodedStrings[669];
    arrayOfObject[1331] = encodedStrings[378];
    arrayOfObject[1332] = encodedStrings[545];
    arrayOfObject[1333] = encodedStrings[381];
    
    arrayOfObject[1342] = encodedStrings[46];
    arrayOfObject[1343] = encodedStrings[437];
    arrayOfObject[1344] = encodedStrings[257];
    arrayOfObject[1345] = encodedStrings[360];
    
    arrayOfObject[1350] = encodedStrings[232];
    arrayOfObject[1351] = encodedStrings[414];
    arrayOfObject[1352] = encodedStrings[586];
    arrayOfObject[1353] = encodedStrings[508];
    arrayOfObject[1354] = encodedStrings[468];
    arrayOfObject[1355] = encodedStrings[700];
    arrayOfObject[1356] = encodedStrings[22];
    arrayOfObject[1357] = encodedStrings[151];
    
    arrayOfObject[1362] = encodedStrings[604];
    arrayOfObject[1363] = encodedStrings[632];
    arrayOfObject[1364] = encodedStrings[154];
    arrayOfObject[1365] = encodedStrings[614];
    table = arrayOfObject;
  }

  public Object lookup(String msgid) {
    int hash = msgid.hashCode() & 0x7fffffff;
    int index = hash % 689 << 1;
    Object found = table[index];
    if (found == null)
      return null;
    if (msgid.equals(found))
      return table[index + 1];
    int incr = hash % 687 + 1 << 1;
    do {
      index += incr;
      if (index >= 1378)
        index -= 1378;
      found = table[index];
      if (found == null)
        return null;
    } while (!msgid.equals(found));
    return table[index + 1];
  }

  public Object handleGetObject(String msgid) throws MissingResourceException {
    Object value = lookup(msgid);
    return value instanceof String[] ? ((String[]) value)[0] : value;
  }

  public Enumeration getKeys() {
    return new Enumeration() {
      private int index = 0;
      {
        while (index < 1378 && table[index] == null)
          index += 2;
      }
      public boolean hasMoreElements() {
        return index < 1378;
      }
      public Object nextElement() {
        Object key = table[index];
        do index += 2; while (index < 1378 && table[index] == null);
        return key;
      }
    };
  }
}
